# The portal east of m1: the boss field.
:main
map.loadMap "/map/m2"
map.setPlayerSite 96 40
map.mapCanFly true
# the boss: placed, dir, row, col, key, template (4 crawler, 5 chaser, 6 shooter)
map.addEnemy false 1 4 10 9 4
# the hero takes the keys
map.setControl true
main.return
# each boss waits until it has no health left (0 percent); then the next one comes: the chaser
# (5), then the shooter (6), whose fall leaves the boss box with the loot
$down = map.getEnemyHp 0 4
map.removeEnemy 4
map.addEnemy false 1 4 10 9 5
$down = map.getEnemyHp 0 5
map.removeEnemy 5
map.addEnemy false 1 4 10 9 6
$down = map.getEnemyHp 0 6
map.removeEnemy 6
# the loot: 100 coins and a potion (physic 1) for sure, no weapon or armour; box 20 at x 128,
# y 160
map.addBossMoney 100
map.addBossPhysic 1 1000 1
map.addBossWeapon 0
map.addBossRecovery 0
map.addBossBox 160 128 "/box.png" "/box.sprite" 20
map.addScriptTile 9 8 "/npc/bossbox.s"
end
