# BossTest: setBossState for an enemy id that no enemy has
:main
map.setBossState 0 0 99
end
