# Shown the first time a skill lacks mana.
:main
main.say 0 0 "魔法值不够了，喝药水可以恢复魔法。"
main.return
end
