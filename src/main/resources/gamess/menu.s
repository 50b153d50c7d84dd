# The main menu (MenuScreen). "init" runs when the menu is built, "main" when an item is chosen,
# "newGame" from the save-slot page. The items are the frames of /mainmenu.sprite, in this order:
# 0 start, 1 help, 2 sound, 3 more games, 4 exit.
:init
menu.setMenuNum 5
menu.setHelp "方向键移动，5键或确定键攻击和对话，左软键打开菜单，7、9、*、#键使用技能，1键飞行。"
menu.setExitUrl "http://wap.games.example/"
# the title page: fire goes on to the items
menu.setState 1
end

:main
$state = menu.getState
if $state != 2 goto done
$item = menu.getSelect
if $item == 0 goto start
if $item == 1 goto help
if $item == 2 goto sound
if $item == 3 goto more
if $item == 4 goto quit
goto done
:start
# the three save slots; an empty one starts a new game
menu.setState 3
goto done
:help
menu.setText "操作说明：/n方向键或2、4、6、8键移动。/n5键或确定键攻击、对话、确认。/n左软键打开游戏菜单，右软键返回。/n7、9、*、#键使用技能栏中的技能。/n1键起飞或降落。"
goto done
:sound
menu.setState 8
goto done
:more
# true asks first, then opens the page and ends the game
menu.setMore true "http://wap.games.example/"
goto done
:quit
menu.setState 5
:done
end

:newGame
menu.clearMenu
main.initGame
# the first map's script loads /map/m1 and places the hero, the NPCs and the box
temp.toScript "/map/m1.s"
end
