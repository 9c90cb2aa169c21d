// nowcast image list
n[n.length] = new ImageInfo("202612181330-01.png", "13:30");
n[n.length] = new ImageInfo("202612181325-01.png", "13:25");
n[n.length] = new ImageInfo("202612181320-01.png", "13:20");
n[n.length] = new ImageInfo("202612181315-01.png", "13:15");
n[n.length] = new ImageInfo("202612181310-01.png", "13:10");
n[n.length] = new ImageInfo("202612181305-01.png", "13:05");
