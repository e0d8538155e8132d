// The viewer page: reads the file through the range route, lists its variables or arrays, and
// shows the selected one's type, shape, attributes and values, with Copy and the two exports.
'use strict';

const CAP = 1000; // values shown on the page; Copy and the exports take them all
const $ = (id) => document.getElementById(id);
const kind = document.body.dataset.kind;
const fileName = $('name').textContent;
let current = null;

async function post(route, body) {
  const r = await fetch(route, { method: 'POST', body });
  return r.json();
}

async function readFile() {
  const chunks = [];
  let offset = 0, total = 1;
  while (offset < total) {
    const r = await fetch(`range?offset=${offset}&length=${8 << 20}`);
    if (!r.ok) throw new Error(`cannot read the file (HTTP ${r.status})`);
    total = Number(r.headers.get('Content-Range').split('/')[1]);
    const b = new Uint8Array(await r.arrayBuffer());
    chunks.push(b);
    offset += b.length;
  }
  const all = new Uint8Array(offset);
  let p = 0;
  for (const c of chunks) { all.set(c, p); p += c.length; }
  return all.buffer;
}

const text = (u8) => new TextDecoder().decode(u8);

// ---- NetCDF-3 (classic and 64-bit offset) ----
const NC = { 1: ['byte', 1, 'getInt8', '|i1'], 2: ['char', 1, 'getUint8', '|S1'], 3: ['short', 2, 'getInt16', '<i2'],
  4: ['int', 4, 'getInt32', '<i4'], 5: ['float', 4, 'getFloat32', '<f4'], 6: ['double', 8, 'getFloat64', '<f8'] };

function netcdf3(buf) {
  const dv = new DataView(buf), u8 = new Uint8Array(buf), version = u8[3];
  if (version !== 1 && version !== 2) throw new Error(version === 5 ? 'CDF-5 (64-bit data) is not supported' : `unknown NetCDF version ${version}`);
  let p = 4;
  const int = () => { p += 4; return dv.getInt32(p - 4); };
  const name = () => { const n = int(), s = text(u8.subarray(p, p + n)); p += (n + 3) & ~3; return s; };
  const read = (t, at, n) => {
    const [, size, get] = NC[t], out = new Array(n);
    for (let i = 0; i < n; i++) out[i] = dv[get](at + i * size);
    return t === 2 ? out.map((c) => String.fromCharCode(c)) : out;
  };
  const attrs = () => {
    const o = {}, tag = int(), n = int();
    if (tag) for (let i = 0; i < n; i++) {
      const k = name(), t = int(), c = int(), v = read(t, p, c);
      o[k] = t === 2 ? v.join('') : v.length === 1 ? v[0] : v;
      p += (c * NC[t][1] + 3) & ~3;
    }
    return o;
  };
  const numrecs = int(), dims = [];
  let tag = int(), n = int();
  if (tag) for (let i = 0; i < n; i++) { const k = name(); dims.push([k, int()]); }
  const globals = attrs(), vars = [];
  tag = int(); n = int();
  if (tag) for (let i = 0; i < n; i++) {
    const k = name(), ids = Array.from({ length: int() }, int), a = attrs(), t = int(), vsize = int();
    const begin = version === 1 ? int() : (int() * 2 ** 32 + (int() >>> 0));
    vars.push({ k, ids, a, t, vsize, begin, rec: ids.length > 0 && dims[ids[0]][1] === 0 });
  }
  const recVars = vars.filter((v) => v.rec);
  const count = (v) => v.ids.reduce((m, id, j) => m * (j === 0 && v.rec ? 1 : dims[id][1]), 1);
  // One record variable alone is stored without padding between records.
  const recSize = recVars.length === 1 ? count(recVars[0]) * NC[recVars[0].t][1] : recVars.reduce((s, v) => s + v.vsize, 0);
  return {
    format: version === 1 ? 'NetCDF-3 classic' : 'NetCDF-3 64-bit offset',
    summary: 'Dimensions\n' + dims.map(([k, len]) => `  ${k} = ${len || `UNLIMITED (${numrecs})`}`).join('\n') +
      '\n\nGlobal attributes\n' + Object.entries(globals).map(([k, v]) => `  ${k}: ${v}`).join('\n'),
    items: vars.map((v) => ({
      name: v.k, dtype: NC[v.t][0], descr: NC[v.t][3], attrs: v.a,
      shape: v.ids.map((id) => dims[id][1] || numrecs),
      dims: v.ids.map((id) => dims[id][0]),
      values: () => {
        if (!v.rec) return read(v.t, v.begin, count(v));
        const out = [];
        for (let r = 0; r < numrecs; r++) out.push(...read(v.t, v.begin + r * recSize, count(v)));
        return out;
      },
    })),
  };
}

// ---- HDF5 / NetCDF-4 through jsfive ----
function hdf5File(buf) {
  const f = new hdf5.File(buf, fileName), items = [];
  const walk = (group, path) => {
    for (const key of group.keys) {
      const obj = group.get(key), full = `${path}/${key}`;
      if (obj instanceof hdf5.Group) { walk(obj, full); continue; }
      const descr = typeof obj.dtype === 'string' ? obj.dtype : null;
      items.push({ name: full, dtype: descr ?? JSON.stringify(obj.dtype), descr,
        shape: obj.shape, attrs: obj.attrs, values: () => Array.from(obj.value) });
    }
  };
  walk(f, '');
  return { format: 'HDF5 / NetCDF-4', summary: 'Root attributes\n' + Object.entries(f.attrs).map(([k, v]) => `  ${k}: ${v}`).join('\n'), items };
}

// ---- NumPy .npy and .npz ----
const GET = { i1: 'getInt8', u1: 'getUint8', b1: 'getUint8', i2: 'getInt16', u2: 'getUint16', i4: 'getInt32', u4: 'getUint32',
  i8: 'getBigInt64', u8: 'getBigUint64', f4: 'getFloat32', f8: 'getFloat64' };

function npy(buf, name) {
  const u8 = new Uint8Array(buf), dv = new DataView(buf);
  if (u8[0] !== 0x93 || text(u8.subarray(1, 6)) !== 'NUMPY') throw new Error(`${name} is not a .npy array`);
  const [len, start] = u8[6] === 1 ? [dv.getUint16(8, true), 10] : [dv.getUint32(8, true), 12];
  const header = text(u8.subarray(start, start + len));
  const descr = /'descr'\s*:\s*'([^']*)'/.exec(header)?.[1];
  if (!descr) throw new Error(`${name}: structured dtypes are not supported`);
  const fortran = /'fortran_order'\s*:\s*True/.test(header);
  const shape = /'shape'\s*:\s*\(([^)]*)\)/.exec(header)[1].split(',').map((s) => s.trim()).filter(Boolean).map(Number);
  const little = descr[0] !== '>', code = descr.slice(1), size = Number(code.slice(1)), data = start + len;
  const n = shape.reduce((a, b) => a * b, 1);
  const values = () => {
    let out;
    if (code[0] === 'S' || code[0] === 'U') {
      const w = code[0] === 'U' ? 4 : 1;
      out = Array.from({ length: n }, (_, i) => Array.from({ length: size }, (_, j) => w === 4 ? dv.getUint32(data + (i * size + j) * 4, little) : u8[data + i * size + j])
        .filter((c) => c).map((c) => String.fromCodePoint(c)).join(''));
    } else {
      const get = GET[code];
      if (!get) throw new Error(`dtype ${descr} is not supported`);
      out = Array.from({ length: n }, (_, i) => dv[get](data + i * size, little));
      if (code === 'b1') out = out.map(Boolean);
    }
    return fortran ? toCOrder(out, shape) : out;
  };
  return { name, dtype: descr, descr, shape, attrs: { fortran_order: fortran ? 'True' : 'False' }, values };
}

// Fortran-ordered values re-read in C order, so rows come out as rows.
function toCOrder(values, shape) {
  return values.map((_, i) => {
    let f = 0, stride = 1, rest = i;
    const idx = [];
    for (let d = shape.length - 1; d >= 0; d--) { idx[d] = rest % shape[d]; rest = Math.floor(rest / shape[d]); }
    for (let d = 0; d < shape.length; d++) { f += idx[d] * stride; stride *= shape[d]; }
    return values[f];
  });
}

async function npz(buf) {
  const dv = new DataView(buf), u8 = new Uint8Array(buf);
  let e = buf.byteLength - 22;
  while (e >= 0 && dv.getUint32(e, true) !== 0x06054b50) e--;
  if (e < 0) throw new Error('no zip directory in the file');
  const items = [];
  for (let n = dv.getUint16(e + 10, true), p = dv.getUint32(e + 16, true); n > 0; n--) {
    const method = dv.getUint16(p + 10, true), size = dv.getUint32(p + 20, true), nameLen = dv.getUint16(p + 28, true);
    const name = text(u8.subarray(p + 46, p + 46 + nameLen)), local = dv.getUint32(p + 42, true);
    p += 46 + nameLen + dv.getUint16(p + 30, true) + dv.getUint16(p + 32, true);
    const at = local + 30 + dv.getUint16(local + 26, true) + dv.getUint16(local + 28, true);
    let bytes = u8.slice(at, at + size);
    if (method === 8) bytes = new Uint8Array(await new Response(new Blob([bytes]).stream().pipeThrough(new DecompressionStream('deflate-raw'))).arrayBuffer());
    else if (method !== 0) throw new Error(`${name}: zip method ${method} is not supported`);
    items.push(npy(bytes.buffer, name.replace(/\.npy$/, '')));
  }
  return { format: 'NumPy .npz archive', summary: `${items.length} arrays`, items };
}

// ---- export ----
function csv(item, values) {
  const cols = item.shape.length >= 2 ? item.shape[item.shape.length - 1] : 1, rows = [];
  for (let i = 0; i < values.length; i += cols) rows.push(values.slice(i, i + cols).join(','));
  return rows.join('\n') + '\n';
}

function npyBytes(item, values) {
  const code = item.descr && item.descr.slice(1), get = GET[code];
  if (!get) throw new Error(`dtype ${item.dtype} cannot be exported as .npy`);
  const size = Number(code.slice(1)), descr = (size === 1 ? '|' : '<') + code;
  const shape = item.shape.length === 1 ? `(${item.shape[0]},)` : `(${item.shape.join(', ')})`;
  let header = `{'descr': '${descr}', 'fortran_order': False, 'shape': ${shape}, }`;
  header += ' '.repeat(63 - ((header.length + 10) % 64)) + '\n';
  const out = new Uint8Array(10 + header.length + values.length * size), dv = new DataView(out.buffer);
  out.set([0x93, 78, 85, 77, 80, 89, 1, 0]);
  dv.setUint16(8, header.length, true);
  for (let i = 0; i < header.length; i++) out[10 + i] = header.charCodeAt(i);
  const set = 's' + get.slice(1);
  values.forEach((v, i) => dv[set](10 + header.length + i * size, typeof v === 'boolean' ? Number(v) : v, true));
  return out;
}

// ---- page ----
function show(file) {
  $('format').textContent = file.format;
  $('summary').textContent = file.summary;
  const list = $('list');
  for (const item of file.items) {
    const li = document.createElement('li');
    li.textContent = item.name;
    li.onclick = () => { list.querySelectorAll('li').forEach((x) => x.classList.remove('selected')); li.classList.add('selected'); select(item); };
    list.append(li);
  }
  list.querySelector('li')?.click();
}

function select(item) {
  $('detail').hidden = false;
  $('status').textContent = '';
  $('var-name').textContent = item.name;
  $('var-info').textContent = `${item.dtype}  shape (${item.shape.join(', ')})` + (item.dims ? `  dims (${item.dims.join(', ')})` : '');
  $('var-attrs').replaceChildren(...Object.entries(item.attrs || {}).map(([k, v]) => {
    const tr = document.createElement('tr');
    tr.append(Object.assign(document.createElement('td'), { textContent: k }), Object.assign(document.createElement('td'), { textContent: String(v) }));
    return tr;
  }));
  try {
    const values = item.values();
    current = { item, values };
    $('values').textContent = values.slice(0, CAP).join(', ') + (values.length > CAP ? ` … (${values.length - CAP} more)` : '');
  } catch (e) {
    current = null;
    $('values').textContent = String(e.message || e);
  }
}

async function save(ext, bytes) {
  const name = `${current.item.name.replace(/^\//, '').replace(/\//g, '_')}.${ext}`;
  const r = await post(`save?name=${encodeURIComponent(name)}&ext=${ext}`, bytes);
  $('status').textContent = r.saved ? `Saved ${name}` : 'Not saved';
}

function act(fn) {
  return () => { if (current) fn().catch((e) => { $('status').textContent = String(e.message || e); }); };
}

$('copy').onclick = act(async () => { await post('copy', csv(current.item, current.values)); $('status').textContent = 'Copied'; });
$('csv').onclick = act(() => save('csv', csv(current.item, current.values)));
$('npy').onclick = act(async () => save('npy', npyBytes(current.item, current.values)));

document.querySelector('footer').addEventListener('click', (e) => {
  const a = e.target.closest('a');
  if (!a) return;
  e.preventDefault();
  post('open', a.href);
});

(async () => {
  try {
    const buf = await readFile(), u8 = new Uint8Array(buf);
    const magic = text(u8.subarray(0, 3));
    if (kind === 'tensor') show(u8[0] === 0x93 ? { format: 'NumPy .npy', summary: '', items: [npy(buf, fileName)] } : await npz(buf));
    else show(magic === 'CDF' ? netcdf3(buf) : hdf5File(buf));
  } catch (e) {
    $('error').hidden = false;
    $('error').textContent = `Cannot show ${fileName}: ${e.message || e}`;
  }
})();
