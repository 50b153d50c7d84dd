# Task 9 of TaskTest: two of quest item 1 and one of quest item 2; its finish script is a file of
# its own.
:main
map.addMission "把两件信物带给村长。" "信物" 9
map.addMissionProp 2 1 9
map.addMissionProp 1 2 9
map.setMissionScript "/scripttest/w2taskdone.s" 9
end
