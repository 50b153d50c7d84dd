# The box of m1 (box id 1): open it once and take the coins.
:main
map.openBox 1 1
map.delectScriptTile "/npc/box1.s"
main.addMoney 50
main.say 0 0 "打开宝箱，得到50金币。"
main.return
end
