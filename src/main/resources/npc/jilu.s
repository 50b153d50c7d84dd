# The scribe (npc 6): keeps the game in record 0 (the first slot of the menu), and a quick
# record of this moment in memory (saveEvent), which this scribe can take the hero back to.
:touch
main.toSelectSay "存档,读档,暂存,回到暂存,离开" "要把你的旅程记下来吗？"
$choice = main.getSelect
if $choice == 0 goto save
if $choice == 1 goto load
if $choice == 2 goto mark
if $choice == 3 goto back
main.return
end
:save
map.saveRMS 0
main.say 0 6 "记好了。"
main.return
end
:load
$have = map.isHaveRMS 0
if $have goto loadIt
main.say 0 6 "还没有记录。"
main.return
end
:loadIt
map.loadRMS 0
main.return
end
:mark
# the hero comes back on the tile right of the scribe (row 7, column 2)
map.saveEvent 7 2
$marked = true
main.say 0 6 "这一刻记住了。"
main.return
end
:back
if $marked goto backIt
main.say 0 6 "还没有暂存。"
main.return
end
:backIt
map.loadEvent
main.return
end
