# arguments, a kept result, branches
:main
t.args 12 -7 "天地 \"ok\" \\ /n" true
$n = t.add 5
if $n >= 6 goto big
t.log "small"
:big
t.log $n "unread"
t.log
$b = t.flag
if $b goto yes
t.log "no"
:yes
t.log "yes"
end
t.log "after end"
