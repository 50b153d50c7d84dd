# Shown once the hero has a skill in slot 0.
:main
main.say 0 0 "你学会了技能！在菜单里把技能放到快捷键7、9、*、#上使用。"
main.return
end
