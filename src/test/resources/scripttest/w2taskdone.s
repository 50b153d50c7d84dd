:main
main.addMoney 7
map.removeMission 9
end
