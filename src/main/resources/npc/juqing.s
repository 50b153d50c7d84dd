# The cut-scene of m1 (a script tile north of the start): it runs once. Every command
# below that waits pauses this script and resumes it when its effect is over.
:main
map.delectScriptTile "/npc/juqing.s"
map.setControl false
# black bars close in from top and bottom (speed, height, closing, shown)
map.setBlackScreen 4 40 true true
main.subtitles "那一夜，东边的草地上亮起了火光。"
# the camera: to a tile (row, column), to the elder, to a wolf, to a grid (row, column)
map.setMapView 14 10
map.setViewToNpc true 1
map.setViewToEnemy true 1
map.setViewToGrid 7 20
map.tremorScreen 10
map.playFlash 6 "ffffff"
main.toEffect 0
main.toCue false 0 1500 "虫王醒了。"
# the texts are given last first, and the last one given is not shown
main.setStart 4 "村长看着远方。" "野狼四处逃散。" "虫王从巢中爬出。" "" "/effect.png" "/cg.sprite"
main.setOver 3 "村子等着你的消息。" "勇士，去东边吧。" "" "/effect.png" "/cg.sprite"
map.setViewToPlayer true
map.setBlackScreen 4 40 false true
map.setControl true
main.return
end
