// The page side of read-aloud: window.speechSynthesis backed by the app's ReadingSpeech channel.
// The app runs this at document start and again after each finished load; the second run keeps
// the first one's state (pending utterances, the voice list).
(function () {
  if (window.__readingEvent) return;
  var utterances = {}, voices = [], listeners = [], lastId = 0;
  if (typeof window.SpeechSynthesisUtterance !== "function") {
    window.SpeechSynthesisUtterance = function (text) {
      this.text = text || "";
      this.lang = "";
      this.voice = null;
      this.rate = 1;
      this.onstart = this.onboundary = this.onend = this.onerror = null;
    };
  }
  var synthesis = {
    onvoiceschanged: null,
    speak: function (utterance) {
      var id = String(++lastId), request = {type: "speak", id: id, text: utterance.text, rate: utterance.rate};
      if (utterance.lang) request.lang = utterance.lang;
      if (utterance.voice) request.voice = utterance.voice.voiceURI;
      utterances[id] = utterance;
      ReadingSpeech.postMessage(JSON.stringify(request));
    },
    cancel: function () { ReadingSpeech.postMessage(JSON.stringify({type: "cancel"})); },
    getVoices: function () { return voices; },
    addEventListener: function (type, listener) { if (type === "voiceschanged") listeners.push(listener); }
  };
  Object.defineProperty(window, "speechSynthesis", {value: synthesis, configurable: true});
  window.__readingVoices = function (list) {
    voices = list;
    var event = {type: "voiceschanged"};
    if (synthesis.onvoiceschanged) synthesis.onvoiceschanged(event);
    listeners.forEach(function (listener) { listener(event); });
  };
  window.__readingEvent = function (id, type, charIndex) {
    var utterance = utterances[id];
    if (!utterance) return;
    if (type === "end" || type === "error") delete utterances[id];
    var handler = utterance["on" + type];
    if (handler) handler.call(utterance, {type: type, charIndex: charIndex, utterance: utterance});
  };
})();
