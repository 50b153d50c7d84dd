# SMS orders of the note page. "main" fills the page of the note picked by openNote
# (note.getSelect); "send" runs on the order key and sends that page's message. The
# script gets true only for a message that was sent; only then is anything unlocked.
:main
$n = note.getSelect
if $n == 2 goto bag
if $n == 3 goto weapon
if $n == 8 goto points
note.setNoteInfo "暂无内容" "" 0 $n
end
:bag
note.setNoteInfo "发送一条短信，背包增加6格。/n信息费2元，不含通信费。" "" 2 $n
end
:weapon
note.setNoteInfo "发送一条短信，购买这件神兵利器。/n信息费4元，不含通信费。" "" 4 $n
end
:points
note.setNoteInfo "发送一条短信，获得5个属性点。/n信息费2元，不含通信费。" "" 2 $n
end
:send
$n = note.getSelect
$sent = note.sendSms "ORDER" "00000"
if $sent goto paid
note.setCue true "发送失败，未购买"
end
:paid
if $n == 2 goto paidBag
if $n == 3 goto paidWeapon
map.addPlayerAttribute 5
goto done
:paidBag
main.enlargeProp 1
goto done
:paidWeapon
note.addBuyEquip
:done
note.setCue true "购买成功"
end
