// The Swar Tuner page: listens to the microphone, shows the heard swara against the app's Sa and
// talks to the app through its RiyazTuner bridge.
const NAMES = [["Sa", "re", "Re", "ga", "Ga", "Ma", "Ma\u030D", "Pa", "dha", "Dha", "ni", "Ni"],
               ["सा", "रे॒", "रे", "ग॒", "ग", "म", "म॑", "प", "ध॒", "ध", "नि॒", "नि"]];
let state = {}, audio = null, stream = null, last = 0;
const $ = (id) => document.getElementById(id);

function read() {
  state = JSON.parse(RiyazTuner.state());
  $("sa").textContent = "Sa " + state.sa.toFixed(1) + " Hz · MIDI " + state.midi;
  $("account").hidden = state.allowed;
  $("toggle").disabled = !state.available;
  $("toggle").textContent = state.playing ? "Stop" : "Play";
}

// Autocorrelation over one frame, refined between lags by a parabola through the best lag and its
// neighbours; -1 when the frame is too quiet or has no clear period.
function pitch(buffer, rate) {
  let power = 0;
  for (const v of buffer) power += v * v;
  if (power / buffer.length < 2e-5) return -1;
  const correlate = (lag) => { let score = 0; for (let i = 0; i + lag < buffer.length; i++) score += buffer[i] * buffer[i + lag]; return score; };
  let best = -1, bestScore = 0;
  for (let lag = Math.floor(rate / 1000); lag <= Math.floor(rate / 55); lag++) {
    const score = correlate(lag);
    if (score > bestScore) { bestScore = score; best = lag; }
  }
  if (best <= 0) return -1;
  const before = correlate(best - 1), after = correlate(best + 1), curve = before - 2 * bestScore + after;
  return rate / (best + (curve < 0 ? (before - after) / (2 * curve) : 0));
}

// Closes the audio graph and stops the microphone's tracks, so the device is no longer in use.
function release() { audio.close(); audio = null; stream.getTracks().forEach((track) => track.stop()); }

async function listen() {
  if (!state.allowed) return;
  if (audio) { release(); $("listen").textContent = "Listen"; return; }
  stream = await navigator.mediaDevices.getUserMedia({ audio: true });
  audio = new AudioContext();
  const analyser = audio.createAnalyser();
  analyser.fftSize = 4096;
  audio.createMediaStreamSource(stream).connect(analyser);
  $("listen").textContent = "Stop listening";
  const frame = new Float32Array(analyser.fftSize);
  last = performance.now();
  const tick = () => {
    if (!audio) return;
    const now = performance.now();
    RiyazTuner.usage(now - last);
    last = now;
    read();
    if (!state.allowed) { release(); return; }
    analyser.getFloatTimeDomainData(frame);
    const hz = pitch(frame, audio.sampleRate);
    if (hz > 0) {
      const steps = 12 * Math.log2(hz / state.sa), nearest = Math.round(steps);
      const octave = Math.floor(nearest / 12), name = NAMES[state.notation === 1 ? 1 : 0][((nearest % 12) + 12) % 12];
      $("swara").textContent = name + (octave > 0 ? "'" : octave < 0 ? "," : "");
      $("cents").textContent = ((steps - nearest) * 100).toFixed(0) + " cents · " + hz.toFixed(1) + " Hz";
    }
    setTimeout(tick, 100);
  };
  tick();
}

$("listen").onclick = listen;
$("up").onclick = () => { RiyazTuner.pitch(Math.min(72, state.midi + 1)); setTimeout(read, 250); };
$("down").onclick = () => { RiyazTuner.pitch(Math.max(48, state.midi - 1)); setTimeout(read, 250); };
$("toggle").onclick = () => { RiyazTuner.toggle(); setTimeout(read, 250); };
$("account").onclick = () => RiyazTuner.account();
read();
setInterval(read, 1000);
