# Startup: the logo items one after another, then the main menu.
# Every item but the last reports 1001, which lets this script go on; 1002 closes the logo panel.
:main
main.toLogo
# blue, green, red
main.setLogoBgColor 0 0 0
# id, anchor (HCENTER|VCENTER), image
main.addImageLogo 1001 3 "/logo.png"
# id, image, sprite file
main.addSpriteLogo 1001 "/logo.png" "/logo.sprite"
main.addG
main.addMusicLogo 1002
main.toMenu "/gamess/menu.s"
end
