# The merchant (npc 5): sells goods and keeps the trunk.
# toBuyMenu reads noWait, the highest level, the lowest level, then the category
# (0 weapons, 1 armour, 2 goods of physic.db, 5 weapons and armour).
:touch
main.toSelectSay "买药品,买装备,仓库,离开" "客官，要点什么？"
$choice = main.getSelect
if $choice == 0 goto goods
if $choice == 1 goto equip
if $choice == 2 goto depot
main.return
end
:goods
main.toBuyMenu false 5 1 2
goto bye
:equip
main.toBuyMenu false 5 1 5
goto bye
:depot
main.toDepotMenu false
:bye
main.say 0 5 "欢迎再来。"
main.return
end
