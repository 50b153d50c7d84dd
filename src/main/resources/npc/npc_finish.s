# Finish scripts of the tasks, one label per task (Task.finishScript).
:wolf
main.say 0 0 "野狼都消灭了！村长给了你100金币。"
main.addMoney 100
map.addExp 50
map.setOnlyMission 1
map.removeMission 1
main.return
end
