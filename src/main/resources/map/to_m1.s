# The portal west of m2: back to the village, next to its east portal.
:main
map.loadMap "/map/m1"
map.setPlayerSite 128 328
map.addNpc 1 4 6 "/npc/cunzhang.s" "/npc1.png" "/npc.sprite" 1
map.addBox 4 9 "" 0 1
map.mapCanFly true
main.return
end
