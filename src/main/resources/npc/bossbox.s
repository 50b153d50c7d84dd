# The boss box of m2 (building 20): it opens once and spills the boss loot.
:main
map.setBldgAction -1 1 20
map.delectScriptTile "/npc/bossbox.s"
main.return
end
