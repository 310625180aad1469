// The JS SDK that the container injects into every page (and serves at /sdk/capsule.js).
if (!window.capsule) {
  (function () {
    var pending = {};
    var listeners = {};
    var mcpPending = {};
    var seq = 0;
    function nextId(prefix) { seq += 1; return prefix + Date.now().toString(36) + '_' + seq; }
    function invoke(api, params) {
      return new Promise(function (resolve, reject) {
        var id = nextId('cb_');
        pending[id] = { resolve: resolve, reject: reject };
        window.CapsuleBridge.invoke(api, JSON.stringify(params || {}), id);
      });
    }
    function notify(api, params) { window.CapsuleBridge.notify(api, JSON.stringify(params || {})); }
    function on(channel, fn) { (listeners[channel] = listeners[channel] || []).push(fn); }
    function off(channel, fn) {
      listeners[channel] = (listeners[channel] || []).filter(function (f) { return fn && f !== fn; });
    }
    function __nativeCallback(msg) {
      if (msg.channel) {
        (listeners[msg.channel] || []).slice().forEach(function (fn) { fn(msg.data); });
        return;
      }
      var call = pending[msg.id];
      if (!call) return;
      delete pending[msg.id];
      if (msg.ok) call.resolve(msg.data); else call.reject(msg);
    }
    function log(level, tag, message, extra) {
      notify('log', { level: level, tag: tag, message: String(message), extra: extra });
    }
    function mcp(method, args) {
      return new Promise(function (resolve, reject) {
        var id = nextId('mcp_');
        mcpPending[id] = { resolve: resolve, reject: reject };
        window.AbilityMcp[method].apply(window.AbilityMcp, args.concat([id]));
      });
    }
    window.__abilityMcpCallback = function (id, ok, payload) {
      var call = mcpPending[id];
      if (!call) return;
      delete mcpPending[id];
      var value = payload ? JSON.parse(payload) : null;
      if (ok) call.resolve(value); else call.reject(value);
    };
    window.capsule = {
      invoke: invoke,
      notify: notify,
      on: on,
      off: off,
      log: log,
      __nativeCallback: __nativeCallback,
      mcp: {
        connect: function () { return mcp('connect', []); },
        listTools: function () { return mcp('listTools', []); },
        describeTool: function (name) { return mcp('describeTool', [name]); },
        searchTools: function (query, topK) { return mcp('searchTools', [query, topK || 10]); },
        callTool: function (name, args) { return mcp('callTool', [name, JSON.stringify(args || {})]); },
        rawRpc: function (method, params) { return mcp('rawRpc', [method, JSON.stringify(params || {})]); }
      }
    };
    if (window.__capsuleDebugLog) log('debug', 'sdk', 'capsule sdk ready');
  })();
}
