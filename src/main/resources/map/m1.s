# New game on map m1: the menu's newGame label runs main.initGame, then temp.toScript "/map/m1.s".
# The map file brings the enemies and the portal; this script places the rest.
:main
map.loadMap "/map/m1"
# the village tune, in place of the menu's
main.loadMusic "/music/m1.mid"
# hero at column 3, row 7 (setPlayerSite reads y, then x)
map.setPlayerSite 128 56
# the elder: dir row col script image sprite id
map.addNpc 1 4 6 "/npc/cunzhang.s" "/npc1.png" "/npc.sprite" 1
# the merchant (shop and trunk) below the hero
map.addNpc 0 10 3 "/npc/shangren.s" "/npc1.png" "/npc.sprite" 5
# the scribe (saving) left of the hero on the road
map.addNpc 3 7 1 "/npc/jilu.s" "/npc1.png" "/npc.sprite" 6
# the carriage driver (big map) south-east of the hero
map.addNpc 2 9 6 "/npc/chefu.s" "/npc1.png" "/npc.sprite" 7
# the cut-scene north of the hero, up the west edge
map.addScriptTile 2 3 "/npc/juqing.s"
# a box at row 4, column 9 and the script tile that opens it
map.addBox 4 9 "" 0 1
map.addScriptTile 4 9 "/npc/box1.s"
# the signpost north of the road, a touch zone at row 6, column 12
map.setTouchName "/npc/sign.s"
map.addTouchScript 6 12 6 12 "main"
# task 1 is handed out by npc 1: its marker shows at once
map.setMissionNpc 1 1
# two skills, and flying with key 1
map.addPlayerSkill 1 0
map.addPlayerSkill 2 1
map.isCanFly true
map.mapCanFly true
map.canKeyNum1 true
# the hero takes the keys
map.setControl true
# the task book (type 6): chosen in the bag it opens the task list
main.gainProp 1 0 0 6
temp.returnScript
main.return
end
