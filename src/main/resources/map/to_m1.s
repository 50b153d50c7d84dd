# The portal west of m2: back to the village, next to its east portal.
:main
map.loadMap "/map/m1"
map.setPlayerSite 128 320
map.addNpc 1 4 6 "/npc/cunzhang.s" "/npc1.png" "/npc.sprite" 1
map.addNpc 0 10 3 "/npc/shangren.s" "/npc1.png" "/npc.sprite" 5
map.addBox 4 9 "" 0 1
# the signpost north of the road, a touch zone at row 6, column 12
map.setTouchName "/npc/sign.s"
map.addTouchScript 6 12 6 12 "main"
map.mapCanFly true
# the hero takes the keys
map.setControl true
main.return
end
