// Injected into the site's pages: lets the page use system notifications through window.NovaNative.
(function () {
  var N = window.NovaNative;
  if (!N || window.__novaBridge) return;
  window.__novaBridge = true;
  // Answers from the app arrive as __novaCb(id, value); each id is answered once.
  var waiting = {}, next = 1;
  window.__novaCb = function (id, value) {
    var f = waiting[id];
    delete waiting[id];
    if (f) f(value);
  };
  function NovaNotification(title, options) {
    options = options || {};
    this.title = title;
    this.body = options.body || '';
    this.tag = options.tag || '';
    N.notify(String(title), this.body, this.tag, (options.data && options.data.url) || '');
  }
  Object.defineProperty(NovaNotification, 'permission', { get: function () { return N.notifPermission(); } });
  NovaNotification.requestPermission = function (callback) {
    return new Promise(function (resolve) {
      var id = next++;
      waiting[id] = function (state) { if (callback) callback(state); resolve(state); };
      N.requestNotifPermission(id);
    });
  };
  window.Notification = NovaNotification;
})();
