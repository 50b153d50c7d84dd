:main
$ok = t.wait
t.log "resumed"
if $ok == true goto sent
t.log "failed"
:sent
t.log "sent"
