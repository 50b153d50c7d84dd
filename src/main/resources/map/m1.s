# New game on map m1: the menu's newGame label runs main.initGame, then temp.toScript "/map/m1.s".
# The map file brings the enemies and the portal; this script places the rest.
:main
map.loadMap "/map/m1"
# hero at column 3, row 7 (setPlayerSite reads y, then x)
map.setPlayerSite 128 56
# the elder: dir row col script image sprite id
map.addNpc 1 4 6 "/npc/cunzhang.s" "/npc1.png" "/npc.sprite" 1
# a box at row 4, column 9 and the script tile that opens it
map.addBox 4 9 "" 0 1
map.addScriptTile 4 9 "/npc/box1.s"
# task 1 is handed out by npc 1: its marker shows at once
map.setMissionNpc 1 1
# two skills, and flying with key 1
map.addPlayerSkill 1 0
map.addPlayerSkill 2 1
map.isCanFly true
map.mapCanFly true
map.canKeyNum1 true
temp.returnScript
main.return
end
