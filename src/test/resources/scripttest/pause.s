# PauseMenuTest: a task for the task list and points for the attribute page.
:main
map.addMission "去村外看看。" "巡视" 9
map.addPlayerAttribute 3
end
