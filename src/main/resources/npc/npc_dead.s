# The hero has fallen (Monster.die): a word, then he stands up again with full health and a
# moment of protection.
:main
main.say 0 0 "你被打倒了……片刻之后，你又站了起来。"
map.setPlayerAlive true
main.return
end
