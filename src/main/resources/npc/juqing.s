# The cut-scene of m1 (a script tile in the south-east corner): it runs once. Every command
# below that waits pauses this script and resumes it when its effect is over.
:main
map.delectScriptTile "/npc/juqing.s"
map.setControl false
# black bars close in from top and bottom (speed, height, closing, shown)
map.setBlackScreen 4 40 true true
main.subtitles "那一夜，东边的草地上亮起了火光。"
# the camera: to a tile (row, column), to the elder, to a wolf, to a grid (row, column)
map.setMapView 4 6
map.setViewToNpc true 1
map.setViewToEnemy true 1
map.setViewToGrid 7 20
map.tremorScreen 10
map.playFlash 6 "ffffff"
main.toEffect 0
main.toCue false 0 1500 "虫王醒了。"
main.setStart 4 "虫王从巢中爬出。" "野狼四处逃散。" "村长看着远方。" "" "/effect.png" "/cg.sprite"
main.setOver 3 "勇士，去东边吧。" "村子等着你的消息。" "" "/effect.png" "/cg.sprite"
map.setViewToPlayer true
map.setBlackScreen 4 40 false true
map.setControl true
main.return
end
