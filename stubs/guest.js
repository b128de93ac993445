// Stand-in for a guest bundle (a Kotlin/JS program that Zipline loads into QuickJS; no toolchain
// here builds one). It calls the HostSqlDriver bound as HOST_SQL_CAPABILITY with the ids that a
// compiled guest sends; guest.result(key) is the JSON that came back for the call that gave key.
var guest = (function () {
  var service = "HostSqlDriver@1";
  var results = {};
  var calls = 0;
  globalThis.app_cash_zipline_inboundChannel = {
    call: function (json) {
      var call = JSON.parse(json);
      if (call.service in results) {
        var success = call.function === "uCBo/XOg";
        results[call.service] = success ? { success: call.args[0] } : { failure: call.args[0] };
      }
      return JSON.stringify({ success: {} });
    },
    disconnect: function (name) {
      return true;
    },
  };
  function send(id, args, suspending) {
    var key = "zipline/js-" + ++calls;
    var call = { service: service, function: id, args: args };
    if (suspending) call.callback = key;
    var reply = JSON.parse(app_cash_zipline_outboundChannel.call(JSON.stringify(call)));
    results[key] = reply.cancelCallback ? null : reply;
    return key;
  }
  return {
    execute: function (sql, args) { return send("kdR521Bi", [sql, args], true); },
    executeBatch: function (statements) { return send("ajfrg+fl", [statements], true); },
    close: function () { return send("moYx+T3e", [], false); },
    result: function (key) { return results[key] ? JSON.stringify(results[key]) : null; },
  };
})();
