window.capsule && window.capsule.invoke('getSystemInfo', {}).then(function (info) {
  document.getElementById('info').textContent = info.platform + ' ' + info.system;
}, function (err) {
  document.getElementById('info').textContent = err.errMsg;
});
