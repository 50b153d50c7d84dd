# log has no key: it goes to the owner, a ScriptContext
:main
log "called"
