# The portal east of m1: the boss field.
:main
map.loadMap "/map/m2"
map.setPlayerSite 96 24
map.mapCanFly true
# the boss: placed, dir, row, col, key, template (4 crawler, 5 chaser, 6 shooter)
map.addEnemy false 1 4 10 9 4
# the hero takes the keys
map.setControl true
main.return
end
