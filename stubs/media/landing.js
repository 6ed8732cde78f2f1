function onBridgeAnswer(answer) { document.title = answer; }
function closePage() {
  xblocal.jsbridge(JSON.stringify({method: "close", params: {}, callback: "onBridgeAnswer"}));
}
