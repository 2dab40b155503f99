fetch("settings.json").then(r => r.text()).then(t => {
    document.getElementById("title").textContent = JSON.parse(t).title;
});
