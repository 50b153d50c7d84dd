# The village elder (npc 1): gives task 1, kill two wolves (monster template 1).
:touch
$label = map.getMissionLabel 1
if $label == -1 goto thanks
if $label == 1 goto busy
main.toSelectSay "接受,拒绝" "村外的野狼常来伤人，你能帮忙除掉它们吗？"
$choice = main.getSelect
if $choice != 0 goto refuse
map.addMission "村外的野狼伤了人，村长请你除掉它们。" "除掉野狼" 1
map.setMissionLabel "除掉野狼|村长|消灭村外的野狼#101/02只。|多谢你，勇士！" 1 1
map.setMissionScript "wolf" 1
main.say 0 1 "野狼就在东边的草地上，小心弓手和箭塔。"
main.return
end
:refuse
main.say 0 1 "唉，那就算了。"
main.return
end
:busy
main.say 0 1 "野狼还在村外游荡，快去吧。"
main.return
end
:thanks
main.say 0 1 "多亏了你，村子太平了。东边的路通往虫王的巢穴。"
main.return
end
