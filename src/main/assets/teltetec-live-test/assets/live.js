// Speaks TeltetecLiveCallView's message protocol over the port it posts: context, then start and
// heartbeats (or listen on the listen page), control to call a keypad destination, and the speaker,
// record, hang-up and dialer controls.
(function () {
  var port = null, next = 1, pending = {}, lease = null, beat = null, closed = false;
  var speaker = false, recording = false, destination = "";
  var listenPage = document.body.getAttribute("data-mode") === "listen";
  var status = document.getElementById("status");
  function $(id) { return document.getElementById(id); }
  function show(text) { status.textContent = text; }

  // Resolves with {status, body}; status 0 means the app had no usable answer.
  function send(action, fields) {
    return new Promise(function (resolve) {
      var message = fields || {};
      message.id = next++;
      message.action = action;
      pending[message.id] = resolve;
      port.postMessage(JSON.stringify(message));
    });
  }

  function heartbeat() {
    if (closed || !lease) return;
    send("heartbeat", withPeer({ lease: lease, ready: true })).then(function (r) {
      if (r.status === 409) { stopBeats(); lease = null; show("The connection expired. Reopen this screen to reconnect."); }
    });
  }
  function stopBeats() { if (beat) { clearInterval(beat); beat = null; } }
  // On an outgoing call the destination goes along as peer, so the server keeps whom the call is with.
  function withPeer(fields) { if (destination) fields.peer = destination; return fields; }

  function connect() {
    send("context").then(function (r) {
      if (r.status !== 200) { show("Could not reach Teltetec. Check your connection."); return; }
      var callId = r.body.call_id || "";
      destination = r.body.destination || "";
      if (listenPage) {
        send("listen").then(function (l) { show(l.status === 200 ? "Listening to the AI call." : "Could not listen to this call."); });
        return;
      }
      if (destination) $("title").textContent = "Calling " + destination;
      send("start").then(function (s) {
        if (s.status !== 200 || !s.body.lease) { show("Could not start the live connection."); return; }
        lease = s.body.lease;
        beat = setInterval(heartbeat, 10000);
        heartbeat();
        if (callId) {
          send("takeover").then(function (t) { show(t.status === 200 ? "You are connected to the call." : "Could not take over this call."); });
        } else if (destination) {
          // The server places the call to the destination on this connection.
          send("control", withPeer({ lease: lease, mode: "outgoing" })).then(function (c) {
            show(c.status === 200 ? "Connected. Calling " + destination + "…" : "Could not place the call. Try again.");
          });
        } else show("Connected. Waiting for calls.");
      });
    });
  }

  $("speaker").onclick = function () {
    send("speaker", { enabled: !speaker }).then(function (r) {
      if (r.status === 200) { speaker = !speaker; $("speaker").textContent = speaker ? "Speaker on" : "Speaker"; }
      else show("The speaker can't be changed during a cellular call.");
    });
  };
  if (!listenPage) {
    $("record").onclick = function () {
      if (!lease) return;
      send(recording ? "stop_record" : "record", withPeer({ lease: lease })).then(function (r) {
        if (r.status === 200) { recording = !recording; $("record").textContent = recording ? "Stop recording" : "Record"; }
        else show("Recording is unavailable right now.");
      });
    };
    $("hangup").onclick = function () {
      if (!lease) return;
      send("stop", { lease: lease }).then(function (r) {
        if (r.status !== 200) { show("Could not hang up. Try again."); return; }
        lease = null; stopBeats(); recording = false; $("record").textContent = "Record"; show("Call ended.");
        if (destination) send("finished");
      });
    };
    $("dialer").onclick = function () { send("dialer"); };
  }

  // Called by the app when it releases the connection; the app stops the lease itself.
  window.teltetecStopReceiver = function () { closed = true; stopBeats(); lease = null; show("Disconnected."); };

  window.addEventListener("message", function (event) {
    if (port || event.data !== "teltetec-receiver-api" || !event.ports || !event.ports[0]) return;
    port = event.ports[0];
    port.onmessage = function (reply) {
      var answer = JSON.parse(reply.data), resolve = pending[answer.id];
      delete pending[answer.id];
      if (resolve) resolve({ status: answer.status, body: answer.body || {} });
    };
    connect();
  });
})();
