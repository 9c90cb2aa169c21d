// thunder image list
t[t.length] = new ImageInfo("202612181300-00.png", "1300");
t[t.length] = new ImageInfo("202612181250-00.png", "1250");
t[t.length] = new ImageInfo("202612181240-00.png", "1240");
t[t.length] = new ImageInfo("202612181230-00.png", "1230");
t[t.length] = new ImageInfo("202612181220-00.png", "1220");
t[t.length] = new ImageInfo("202612181210-00.png", "1210");
t[t.length] = new ImageInfo("202612181200-00.png", "1200");
