// AMeDAS image list
a[a.length] = new ImageInfo("202612181200-00.png", "12月18日 12時00分");
a[a.length] = new ImageInfo("202612181150-00.png", "12月18日 11時50分");
a[a.length] = new ImageInfo("202612181140-00.png", "12月18日 11時40分");
