document.title = "injected: " + document.title;
