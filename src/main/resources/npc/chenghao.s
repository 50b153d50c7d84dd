# A new title; the world turns control off before it runs.
:main
main.say 0 0 "你获得了称号：见习勇士。"
map.setControl true
main.return
end
