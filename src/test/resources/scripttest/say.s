# TalkTest: a say whose text ends in a colour mark (a backslash and a digit) with nothing after it.
:main
main.say 0 0 "小心\\3"
end
