# ItemsTest: the item and money commands of "main" as scripts use them.
# gainProp count attr id type, removeProp count id type, getPropNum id type (type 2 = physic.db)
:main
$given = main.gainProp 2 0 1 2
main.addMoney 120
main.minusMoney 20
$money = main.getMoney
$potions = main.getPropNum 1 2
main.removeProp 1 1 2
$left = main.getPropNum 1 2
$full = main.bagIsFull
main.minusMoney 500
$after = main.getMoney
end
# a potion on the ground under the hero (row 7, column 3)
:drop
map.addGoods 7 3 1 2
end
# the iron sword and a forging stone
:gear
main.addEquip 0 0 1 0
main.gainProp 1 0 5 2
end
:doff
map.doffEquip 0
end
