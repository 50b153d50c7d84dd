# The carriage driver (npc 7): the big map takes the hero to the village or to the boss field.
:touch
bm.setPlace "村庄,虫王巢穴"
main.toBigMap
$place = bm.getSelect
if $place == 1 goto field
main.showMap
main.say 0 7 "想去哪儿随时找我。"
main.return
end
:field
temp.toScript "/map/to_m2.s"
end
