// radar image list
r[r.length] = new ImageInfo("202612181200-00.png", "1200");
r[r.length] = new ImageInfo("202612181150-00.png", "1150");
r[r.length] = new ImageInfo("202612181140-00.png", "1140");
r[r.length] = new ImageInfo("202612181130-00.png", "1130");
r[r.length] = new ImageInfo("202612181120-00.png", "1120");
r[r.length] = new ImageInfo("202612181110-00.png", "1110");
r[r.length] = new ImageInfo("202612181100-00.png", "1100");
