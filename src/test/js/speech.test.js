const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const vm = require("node:vm");

const source = fs.readFileSync(path.join(__dirname, "../../main/assets/speech.js"), "utf8");

function page() {
  const posted = [];
  const context = vm.createContext({ReadingSpeech: {postMessage: (data) => posted.push(JSON.parse(data))}});
  context.window = context;
  vm.runInContext(source, context);
  return {context, posted};
}

test("speak posts the request and events reach the utterance, across a second run", () => {
  const {context, posted} = page();
  const seen = [];
  const utterance = new context.SpeechSynthesisUtterance("Hello there");
  utterance.lang = "en-GB";
  utterance.voice = {name: "Amy", voiceURI: "Amy"};
  utterance.rate = 1.5;
  for (const type of ["start", "boundary", "end"]) utterance["on" + type] = (event) => seen.push([event.type, event.charIndex, event.utterance === utterance]);
  context.speechSynthesis.speak(utterance);
  assert.deepStrictEqual(posted, [{type: "speak", id: "1", text: "Hello there", rate: 1.5, lang: "en-GB", voice: "Amy"}]);
  vm.runInContext(source + ";window.__readingVoices([]);", context);
  context.__readingEvent("1", "start", 0);
  context.__readingEvent("1", "boundary", 6);
  context.__readingEvent("1", "end", 0);
  context.__readingEvent("1", "start", 0);
  assert.deepStrictEqual(seen, [["start", 0, true], ["boundary", 6, true], ["end", 0, true]]);
  const plain = new context.SpeechSynthesisUtterance("Hi");
  context.speechSynthesis.speak(plain);
  context.speechSynthesis.cancel();
  assert.deepStrictEqual(posted.slice(1), [{type: "speak", id: "2", text: "Hi", rate: 1}, {type: "cancel"}]);
});

test("__readingVoices fills getVoices and fires voiceschanged", () => {
  const {context} = page();
  const fired = [];
  context.speechSynthesis.onvoiceschanged = (event) => fired.push("property " + event.type);
  context.speechSynthesis.addEventListener("voiceschanged", (event) => fired.push("listener " + event.type));
  const voices = [{name: "Amy", voiceURI: "Amy", lang: "en-GB", localService: true, default: true}];
  context.__readingVoices(voices);
  assert.deepStrictEqual(context.speechSynthesis.getVoices(), voices);
  assert.deepStrictEqual(fired, ["property voiceschanged", "listener voiceschanged"]);
});
