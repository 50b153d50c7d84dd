# The return scroll: back to the village square.
:main
map.loadMap "/map/m1"
map.setPlayerSite 128 56
map.addNpc 1 4 6 "/npc/cunzhang.s" "/npc1.png" "/npc.sprite" 1
map.addBox 4 9 "" 0 1
map.mapCanFly true
# the hero takes the keys
map.setControl true
main.return
end
