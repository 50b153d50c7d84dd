# The signpost of m1 (a touch zone): bumping into it shows the way.
:main
main.say 0 0 "路牌：向东走是虫王的巢穴。"
main.return
end
