# scratch w3
:chaser
map.removeEnemy 4
map.addEnemy false 1 4 10 9 5
end
:shooter
map.removeEnemy 4
map.addEnemy false 1 4 10 9 6
end
