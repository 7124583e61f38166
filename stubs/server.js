/*
 * Stand-in for the school server the app talks to, for tests and local runs.
 *
 * One HTTP server carries both parts the app uses (as the app's ClassConnection speaks them):
 *  - socket.io 2.x (Engine.IO 3, spoken by the app's socket.io-client 0.8.3) on /socket.io:
 *    the registration and auth handshake, message relay, group, directory, parent and ad events;
 *  - the file server paths: POST api/{thumbs,full,doc} (multipart, field upload_picture or
 *    upload_file, plus type and sid) stores {sid}/{type}/{name}; GET serves any stored path,
 *    e.g. {sid}/thumbs/T{name}, {sid}/full/{name}, {sid}/doc/{name}, ad/img/name/{img},
 *    ad/doc/name/{doc}. Paths are percent-decoded (the app URL-encodes whole URLs and loopj
 *    decodes and re-encodes them).
 *
 * State is kept in memory and seeded from data.json:
 *  schools[]  {sid, sname, stype, sflag, icon, saddr, sadsurl, sprin, sphone, semail, scity,
 *              sstate, scountry}; url/fileserver are filled in from this server's address.
 *  users[]    staff: {uid, fname, lname, phone, utype (2 staff, 1 parent), sids[], regn?}.
 *             A seeded regn means "already registered" (auth works without the registration step).
 *  groups[]   {groupid, sid, groupname, groupdesc, gparent, grouppass, gownerid, gtype, members[]};
 *             an id containing "MNT" is a staff (management) group.
 *             gtype is the group_flag the app filters its pickers on: 4 a class group (its
 *             student table, CC_Ind_Group_Select), 12 a staff group (its staff table, CC_Tch_Group_Select).
 *  students[] {studid, sid, fname, lname, groups[], parents[{uid, fname, lname, phone}]};
 *             every parent becomes a user (utype 1) and a member of the student's groups.
 *  ads[]      {adid, sid, adtitle, adtext, adimg, adfile, adlink, maxcnt, curcnt, type, pri,
 *             expdays (expiry = start + days), flags}; adimg/adfile are served from files/.
 *             type is how the app counts views: 1 a tap, 2 a showing, 0 not at all (AppSession
 *             pendingLevel / retryLevel); curcnt sums the counts the users report (cc_update_adstats).
 *  messages[] {msgid, uid, sid, gid, r_gid, m_gid, r_uid, pmsgid, from_name, to_name, flags, ver,
 *             msgtype, filename, text, agomin}; text is encrypted the way the app does it and the
 *             message is queued for its recipients.
 * Files under files/ are loaded at start under their relative paths.
 *
 * Admin hook (HTTP, for tests):
 *  POST /admin/push  {"event": E, "to": uid | [uids] | "*", "payload": {...}}
 *     E = update | group_info | group_info_update | disable_user | enable_user | inv_phone, or any "cc_*"
 *     event name, which is sent with payload as is. Offline users get it after their next auth.
 *  GET  /admin/state  dump of the state.
 *
 * Env: PORT (default 3000, 0 = any), HOST (default 127.0.0.1). Schools' url is
 * http://HOST:PORT and their fileserver that with "/". Prints "listening <port>" when ready.
 */
'use strict';

const http = require('http');
const fs = require('fs');
const path = require('path');
const crypto = require('crypto');

const PORT = process.env.PORT === undefined || process.env.PORT === '' ? 3000 : Number(process.env.PORT);
const HOST = process.env.HOST || '127.0.0.1';
const DATA = path.join(__dirname, 'data.json');
const FILES = path.join(__dirname, 'files');
const MAX_BODY = 64 * 1024 * 1024;

let publicUrl = null;
let S = null;          // the state, see load()
let seqCounter = 0;

function log(...args) {
	console.log(new Date().toISOString().slice(11, 23), ...args);
}

function note(dir, event, uid, data) {
	S.log.push({ t: Date.now(), dir, event, uid: uid || null, data });
	if (S.log.length > 500) S.log.shift();
}

function nextSeq(prefix) {
	seqCounter += 1;
	return prefix + Date.now() + '-' + seqCounter;
}

function str(v) {
	return v === undefined || v === null ? '' : String(v);
}

function int(v, dflt) {
	const n = parseInt(v, 10);
	return Number.isFinite(n) ? n : dflt;
}

/* ---------- crypto, as the app computes it ---------- */

function sha256hex(s) {
	return crypto.createHash('sha256').update(Buffer.from(str(s), 'utf8')).digest('hex');
}

// AesCipher.encrypt: AES/CBC/PKCS5Padding, key = the password's UTF-8 bytes (32 used),
// IV = the first 16 UTF-8 bytes of the salt, result Base64.
function aesEncrypt(plain, password, salt) {
	const key = Buffer.alloc(32);
	Buffer.from(password, 'utf8').copy(key, 0, 0, 32);
	const iv = Buffer.alloc(16);
	Buffer.from(salt, 'utf8').copy(iv, 0, 0, 16);
	const c = crypto.createCipheriv('aes-256-cbc', key, iv);
	return Buffer.concat([c.update(Buffer.from(str(plain), 'utf8')), c.final()]).toString('base64');
}

// ClassConnection authCredListener: cresp = AppSession.decryptField(sha256Hex(uid, 32), regnum, cstr.trim())
function expectedCresp(uid, regn, cstr) {
	return aesEncrypt(regn, sha256hex(uid).slice(0, 32), str(cstr).trim());
}

// AppSession.encryptString(msgid, text): message bodies
function encryptContent(msgid, text) {
	return aesEncrypt(text, sha256hex(msgid).slice(0, 32), '0000000000000000');
}

function randomAlnum(n) {
	const abc = 'ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789';
	let s = '';
	for (let i = 0; i < n; i++) s += abc[crypto.randomInt(abc.length)];
	return s;
}

function newPin() {
	for (;;) {
		const pin = String(crypto.randomInt(100000, 1000000));
		let used = false;
		for (const g of S.groups.values()) if (g.grouppass === pin) used = true;
		if (!used) return pin;
	}
}

/* ---------- state ---------- */

function baseUrl() {
	return publicUrl;
}

function readFilesInto(map, dir, rel) {
	let entries;
	try {
		entries = fs.readdirSync(dir, { withFileTypes: true });
	} catch (e) {
		return;
	}
	for (const e of entries) {
		const r = rel ? rel + '/' + e.name : e.name;
		if (e.isDirectory()) readFilesInto(map, path.join(dir, e.name), r);
		else if (e.isFile()) map.set(r, { data: fs.readFileSync(path.join(dir, e.name)), seeded: true, time: Date.now() });
	}
}

function load() {
	const seed = JSON.parse(fs.readFileSync(DATA, 'utf8'));
	const now = Date.now();
	S = {
		started: now,
		schools: new Map(), users: new Map(), groups: new Map(), students: new Map(),
		ads: new Map(), messages: new Map(), files: new Map(),
		pending: new Map(),      // uid -> Map(msgid -> wire message) not yet acked by that user
		pushes: new Map(),       // uid -> [{event, payload}] for offline users
		online: new Map(),       // uid -> Set(socket) of authenticated sockets
		nextGroup: 1, nextUser: 1,
		log: []
	};
	for (const s of seed.schools || []) S.schools.set(s.sid, Object.assign({ sflag: 0, stype: 30 }, s));
	for (const u of seed.users || []) addUser(u);
	for (const g of seed.groups || []) {
		S.groups.set(g.groupid, {
			groupid: g.groupid, sid: g.sid, groupname: str(g.groupname), groupdesc: str(g.groupdesc),
			gparent: str(g.gparent), grouppass: str(g.grouppass), gownerid: str(g.gownerid),
			gtype: int(g.gtype, 0), members: new Set(g.members || []), retired: false
		});
	}
	for (const st of seed.students || []) {
		const student = { studid: st.studid, sid: st.sid, fname: str(st.fname), lname: str(st.lname),
			groups: (st.groups || []).slice(), parents: [] };
		S.students.set(st.studid, student);
		for (const p of st.parents || []) {
			let parent = findUserByPhone(p.phone);
			if (!parent) parent = addUser({ uid: p.uid, fname: p.fname, lname: p.lname, phone: p.phone, utype: 1, regn: p.regn });
			linkParent(parent, student);
		}
	}
	for (const a of seed.ads || []) {
		S.ads.set(int(a.adid, 0), {
			adid: int(a.adid, 0), sid: a.sid, adtitle: str(a.adtitle), adtext: str(a.adtext),
			adimg: str(a.adimg), adfile: str(a.adfile), adlink: str(a.adlink),
			maxcnt: int(a.maxcnt, 0), curcnt: int(a.curcnt, 0), type: int(a.type, 0), pri: int(a.pri, 1),
			exptime: a.exptime ? Number(a.exptime) : now + int(a.expdays, 30) * 86400000,
			flags: int(a.flags, 0), views: {}
		});
	}
	readFilesInto(S.files, FILES, '');
	for (const m of seed.messages || []) {
		const wire = wireMessage(Object.assign({}, m, { content: encryptContent(m.msgid, str(m.text)) }),
			now - int(m.agomin, 0) * 60000);
		storeAndRelay(wire, m.uid);
	}
}

function addUser(u) {
	let uid = str(u.uid);
	while (!uid || S.users.has(uid)) uid = 'U9' + String(S.nextUser++).padStart(3, '0');
	const user = {
		uid, fname: str(u.fname), lname: str(u.lname), phone: str(u.phone), utype: int(u.utype, 1),
		sids: new Set(u.sids || []), regn: u.regn ? String(u.regn) : '', imei: '',
		registered: !!u.regn, disabled: false, students: new Set()
	};
	S.users.set(uid, user);
	return user;
}

function findUserByPhone(phone) {
	const p = str(phone).trim();
	if (!p) return null;
	for (const u of S.users.values()) if (u.phone === p) return u;
	return null;
}

function linkParent(parent, student) {
	if (!student.parents.includes(parent.uid)) student.parents.push(parent.uid);
	parent.students.add(student.studid);
	parent.sids.add(student.sid);
	for (const gid of student.groups) {
		const g = S.groups.get(gid);
		if (g) g.members.add(parent.uid);
	}
}

function userSchools(user) {
	const out = new Set(user.sids);
	for (const g of S.groups.values()) if (g.members.has(user.uid)) out.add(g.sid);
	return [...out].filter(sid => S.schools.has(sid)).sort();
}

function userGroups(user, sid) {
	if (user.disabled) return [];
	return [...S.groups.values()].filter(g => g.sid === sid && !g.retired && g.members.has(user.uid));
}

function isStaffOf(user, sid) {
	if (user.utype === 2 && userSchools(user).includes(sid)) return true;
	return [...S.groups.values()].some(g => g.sid === sid && g.groupid.includes('MNT') && g.members.has(user.uid));
}

function schoolWire(s) {
	return {
		sid: s.sid, stype: int(s.stype, 30), sname: str(s.sname), url: baseUrl(), fileserver: baseUrl() + '/',
		icon: str(s.icon), sflag: int(s.sflag, 0), saddr: str(s.saddr), sadsurl: str(s.sadsurl),
		sprin: str(s.sprin), sphone: str(s.sphone), semail: str(s.semail), scity: str(s.scity),
		sstate: str(s.sstate), scountry: str(s.scountry)
	};
}

function groupWire(g, forUid) {
	const owner = S.users.get(g.gownerid);
	return {
		groupid: g.groupid, groupname: g.groupname, groupdesc: g.groupdesc, gparent: g.gparent,
		grouppass: g.gownerid && g.gownerid === forUid ? g.grouppass : '',
		gownerid: g.gownerid, gownfn: owner ? owner.fname : '', gownln: owner ? owner.lname : '',
		gtype: g.gtype
	};
}

function groupListWire(sid) {
	return [...S.groups.values()].filter(g => g.sid === sid && !g.retired)
		.map(g => ({ groupid: g.groupid, groupname: g.groupname, groupdesc: g.groupdesc, gparent: g.gparent, gtype: g.gtype }));
}

/* ---------- sending ---------- */

function emit(socket, event, payload) {
	const uid = socket.cc && (socket.cc.uid || socket.cc.regUid);
	note('out', event, uid, payload);
	log('->', event, uid || socket.id, JSON.stringify(payload).slice(0, 300));
	socket.emit(event, payload);
}

function socketsOf(uid) {
	return S.online.get(uid) || new Set();
}

// Sends a push (computed when it goes out) to the user's authenticated sockets, or queues it.
function push(uid, event, payload) {
	const socks = socketsOf(uid);
	if (socks.size === 0) {
		if (!S.pushes.has(uid)) S.pushes.set(uid, []);
		S.pushes.get(uid).push({ event, payload });
		return { uid, sent: 0, queued: true };
	}
	for (const s of socks) sendPush(s, uid, event, payload);
	return { uid, sent: socks.size, queued: false };
}

function sendPush(socket, uid, event, payload) {
	const user = S.users.get(uid);
	if (!user) return;
	payload = payload || {};
	switch (event) {
	case 'update': return sendUpdate(socket, user);
	case 'group_info':
		for (const sid of payload.sid ? [payload.sid] : userSchools(user)) sendGroupInfo(socket, user, sid, 'cc_school_group_info');
		return;
	case 'group_info_update':
		for (const sid of payload.sid ? [payload.sid] : userSchools(user)) sendGroupInfo(socket, user, sid, 'cc_school_group_info_update');
		return;
	case 'inv_phone':   // the number is no longer registered; the seqnum is the socket's regn status one
		return emit(socket, 'cc_inv_phone', { seqnum: socket.cc.regnSeq });
	case 'disable_user':
		return emit(socket, 'cc_disable_user', { seqnum: nextSeq('du'), uid });
	default:
		return emit(socket, event, payload);
	}
}

function sendUpdate(socket, user) {
	const schools = userSchools(user).map(sid => {
		const groups = userGroups(user, sid).map(g => groupWire(g, user.uid));
		return Object.assign(schoolWire(S.schools.get(sid)), { numgrps: groups.length, groups: JSON.stringify(groups) });
	});
	emit(socket, 'cc_update', { seqnum: nextSeq('up'), numscls: schools.length, schools: JSON.stringify(schools) });
}

function sendGroupInfo(socket, user, sid, event) {
	if (!S.schools.has(sid)) return;
	const payload = { seqnum: nextSeq('gi'), sid, groups: JSON.stringify(groupListWire(sid)) };
	if (event === 'cc_school_group_info') payload.uid = user.uid;
	emit(socket, event, payload);
}

/* ---------- messages ---------- */

const MSG_FIELDS = ['msgid', 'pmsgid', 'content', 'filename', 'uid', 'gid', 'r_gid', 'm_gid', 'r_uid', 'sid',
	'from_name', 'to_name', 'ver', 'flags'];

function wireMessage(m, ts) {
	const w = {};
	for (const f of MSG_FIELDS) w[f] = str(m[f]);
	w.msgtype = int(m.msgtype, 0);
	w.timestamp = String(ts);
	return w;
}

function recipientsOf(w, senderUid) {
	const out = new Set();
	for (const id of [w.gid, w.r_gid, w.m_gid, w.r_uid]) {
		if (!id) continue;
		if (S.users.has(id)) out.add(id);
		else if (S.groups.has(id) && w.msgtype === 0) for (const m of S.groups.get(id).members) out.add(m);
	}
	out.delete(senderUid);
	return [...out].filter(uid => !S.users.get(uid).disabled);
}

function storeAndRelay(w, senderUid) {
	const to = recipientsOf(w, senderUid);
	S.messages.set(w.msgid, { wire: w, sender: senderUid, to, ackedBy: [] });
	for (const uid of to) {
		if (!S.pending.has(uid)) S.pending.set(uid, new Map());
		S.pending.get(uid).set(w.msgid, w);
		for (const s of socketsOf(uid)) emit(s, 'cc_msg', w);
	}
	return to;
}

/* ---------- socket events ---------- */

function parse(arg) {
	if (arg && typeof arg === 'object') return arg;
	try {
		const o = JSON.parse(str(arg));
		return o && typeof o === 'object' ? o : null;
	} catch (e) {
		return null;
	}
}

// The user a request comes from: the socket's authenticated (or just registered) uid, which must
// match the uid in the request, and the regn if one is given.
function requester(socket, d) {
	const uid = socket.cc.uid || socket.cc.regUid;
	if (!uid || (d.uid !== undefined && str(d.uid) !== uid)) return null;
	const user = S.users.get(uid);
	if (!user) return null;
	if (d.regn !== undefined && str(d.regn) !== user.regn) return null;
	return user;
}

function onConnection(socket) {
	socket.cc = { regnSeq: nextSeq('sc'), phone: '', pendingRegn: null, auth: null, uid: null, regUid: null };
	log('connect', socket.id);
	note('conn', 'connect', null, { id: socket.id });

	const on = (event, fn) => socket.on(event, (arg) => {
		const d = parse(arg);
		note('in', event, socket.cc.uid || socket.cc.regUid, d || arg);
		log('<-', event, socket.cc.uid || socket.cc.regUid || socket.id, JSON.stringify(d || arg).slice(0, 300));
		if (!d) return;
		try {
			fn(d);
		} catch (e) {
			console.error('error in', event, e);
		}
	});

	on('cc_regn_status', (d) => {
		if (str(d.seqnum) !== socket.cc.regnSeq) log('   seqnum differs from the one sent');
		const phone = str(d.phonenum).trim();
		const regnum = str(d.regnum);
		socket.cc.phone = phone;
		const user = findUserByPhone(phone);
		if (!user) return emit(socket, 'cc_inv_phone', { seqnum: str(d.seqnum) });
		user.imei = str(d.imei);
		// a registered number with a registration number is challenged; a wrong one fails the auth
		if (regnum !== '0' && regnum !== '' && user.regn) {
			const cstr = randomAlnum(24);
			const seqnum = nextSeq('au');
			socket.cc.auth = { seqnum, cstr, uid: user.uid };
			return emit(socket, 'cc_req_auth_cred', { seqnum, cstr });
		}
		// a number keeps its registration number: a phone that restores its backup (CC_DB_Restore) holds the old one
		const newRegn = user.regn || 'RG' + crypto.randomBytes(6).toString('hex').toUpperCase();
		socket.cc.pendingRegn = { seqnum: str(d.seqnum), regnum: newRegn, uid: user.uid };
		emit(socket, 'cc_req_regn_cred', { seqnum: str(d.seqnum), regnum: newRegn });
	});

	on('cc_regn_cred', (d) => {
		const pr = socket.cc.pendingRegn;
		const user = pr && S.users.get(pr.uid);
		if (!user || str(d.seqnum) !== pr.seqnum || str(d.regnum) !== pr.regnum
				|| str(d.phonenum).trim() !== user.phone || !str(d.smscode)) {
			log('   registration credentials refused');
			return;
		}
		const sids = userSchools(user);
		if (sids.length === 0) {
			log('   user has no school');
			return;
		}
		user.regn = pr.regnum;
		socket.cc.regUid = user.uid;
		const groups = userGroups(user, sids[0]).map(g => groupWire(g, user.uid));
		emit(socket, 'cc_regn_succ_status', Object.assign({
			seqnum: pr.seqnum, uid: user.uid, ufname: user.fname, ulname: user.lname, utype: user.utype
		}, schoolWire(S.schools.get(sids[0])), { groups: JSON.stringify(groups) }));
	});

	on('cc_regn_succack', (d) => {
		const pr = socket.cc.pendingRegn;
		if (pr && str(d.uid) === pr.uid && str(d.seqnum) === pr.seqnum) {
			S.users.get(pr.uid).registered = true;
			socket.cc.pendingRegn = null;
		}
	});

	on('cc_auth_cred', (d) => {
		const a = socket.cc.auth;
		const user = a && S.users.get(a.uid);
		let reason = '';
		if (!user) reason = 'no challenge';
		else if (str(d.seqnum) !== a.seqnum) reason = 'seqnum';
		else if (str(d.uid) !== a.uid) reason = 'uid';
		else if (str(d.cresp).replace(/\s+/g, '') !== expectedCresp(user.uid, user.regn, a.cstr).replace(/\s+/g, '')) reason = 'cresp';
		if (reason) {
			log('   auth refused:', reason);
			emit(socket, 'cc_auth_fail', { seqnum: str(d.seqnum), reason });
			socket.cc.auth = null;
			setTimeout(() => socket.disconnect(true), 100);
			return;
		}
		socket.cc.auth = null;
		socket.cc.uid = user.uid;
		if (!S.online.has(user.uid)) S.online.set(user.uid, new Set());
		S.online.get(user.uid).add(socket);
		emit(socket, 'cc_auth_succ_status', { seqnum: a.seqnum, uid: user.uid, status: 'ok', time: String(Date.now()) });
		sendUpdate(socket, user);
		for (const sid of userSchools(user)) if (isStaffOf(user, sid)) sendGroupInfo(socket, user, sid, 'cc_school_group_info');
		const queued = S.pushes.get(user.uid) || [];
		S.pushes.delete(user.uid);
		for (const p of queued) sendPush(socket, user.uid, p.event, p.payload);
		for (const w of (S.pending.get(user.uid) || new Map()).values()) emit(socket, 'cc_msg', w);
	});

	on('cc_msg', (d) => {
		const uid = socket.cc.uid;
		if (!uid || str(d.uid) !== uid || !str(d.msgid)) return log('   message refused (not authenticated as its sender)');
		const sender = S.users.get(uid);
		if (sender.disabled) return log('   message of a disabled user not relayed');
		const known = S.messages.get(str(d.msgid));
		if (known) {
			if (known.sender !== uid) return log('   msgid taken by another sender');
			return emit(socket, 'cc_msgack', { msgid: known.wire.msgid, uid, timestamp: known.wire.timestamp });
		}
		const w = wireMessage(d, Date.now());
		storeAndRelay(w, uid);
		emit(socket, 'cc_msgack', { msgid: w.msgid, uid, timestamp: w.timestamp });
	});

	on('cc_msgack', (d) => {
		const uid = socket.cc.uid;
		if (!uid || (d.uid !== undefined && str(d.uid) !== uid)) return;
		const p = S.pending.get(uid);
		if (p) p.delete(str(d.msgid));
		const m = S.messages.get(str(d.msgid));
		if (m && !m.ackedBy.includes(uid)) m.ackedBy.push(uid);
	});

	on('cc_parinfo', (d) => {
		const reply = (bitflg) => emit(socket, 'cc_parack', { seqnum: str(d.seqnum), bitflg });
		const student = S.students.get(str(d.stid).trim());
		const same = (a, b) => str(a).trim().toLowerCase() === str(b).trim().toLowerCase();
		if (str(d.state) !== 'add' && (!str(d.fname).trim() || !str(d.lname).trim())) return reply(2);
		if (!student || !same(student.fname, d.sfname) || !same(student.lname, d.slname)) return reply(1);
		let parent;
		if (str(d.state) === 'add') {
			parent = requester(socket, d);
			if (!parent) return reply(2);
		} else {
			const phone = str(d.pnum).trim();
			if (!phone) return reply(2);
			parent = findUserByPhone(phone)
				|| addUser({ fname: str(d.fname).trim(), lname: str(d.lname).trim(), phone, utype: 1 });
		}
		if (!student.parents.includes(parent.uid) && student.parents.length >= 2) return reply(3);
		linkParent(parent, student);
		reply(0);
	});

	on('cc_grp_create', (d) => {
		const user = requester(socket, d);
		const sid = str(d.sid);
		const gname = str(d.gname).trim();
		if (!user || !S.schools.has(sid) || !userSchools(user).includes(sid) || !gname) {
			return emit(socket, 'cc_grp_create_ack', { seqnum: str(d.seqnum), gpin: '' });
		}
		let gid;
		do gid = sid + 'G' + String(S.nextGroup++).padStart(3, '0'); while (S.groups.has(gid));
		const g = { groupid: gid, sid, groupname: gname, groupdesc: str(d.gdesc), gparent: '', grouppass: newPin(),
			gownerid: user.uid, gtype: 0, members: new Set([user.uid]), retired: false };
		S.groups.set(gid, g);
		emit(socket, 'cc_grp_create_ack', { seqnum: str(d.seqnum), gpin: g.grouppass, gid });
	});

	on('cc_grp_join', (d) => {
		const user = requester(socket, d);
		const reply = (res, gid) => emit(socket, 'cc_grp_join_ack', { seqnum: str(d.seqnum), res, gid: gid || '' });
		if (!user) return reply(4);
		const pin = str(d.gpin).trim();
		const g = pin && [...S.groups.values()].find(x => x.sid === str(d.sid) && !x.retired && x.grouppass === pin);
		if (!g) return reply(1);
		g.members.add(user.uid);
		reply(0, g.groupid);
	});

	on('cc_grp_leave', (d) => {
		const user = requester(socket, d);
		const reply = (res) => emit(socket, 'cc_grp_leave_ack', { seqnum: str(d.seqnum), res });
		if (!user) return reply(4);
		const g = S.groups.get(str(d.gid));
		if (!g || g.sid !== str(d.sid) || !g.members.has(user.uid)) return reply(1);
		if (g.gownerid === user.uid) return reply(2);
		g.members.delete(user.uid);
		reply(0);
	});

	on('cc_grp_retire', (d) => {
		const user = requester(socket, d);
		const reply = (res) => emit(socket, 'cc_grp_retire_ack', { seqnum: str(d.seqnum), res });
		if (!user) return reply(4);
		const g = S.groups.get(str(d.gid));
		if (!g || g.sid !== str(d.sid) || g.retired) return reply(1);
		if (g.gownerid !== user.uid) return reply(2);
		if (str(d.gpin) !== g.grouppass) return reply(3);
		g.retired = true;
		reply(0);
	});

	on('cc_grp_gen_pin', (d) => {
		const user = requester(socket, d);
		const g = S.groups.get(str(d.gid));
		let newpin = '';
		if (user && g && g.sid === str(d.sid) && !g.retired && g.gownerid === user.uid && str(d.gpin) === g.grouppass) {
			newpin = newPin();
			g.grouppass = newpin;
		}
		emit(socket, 'cc_grp_gen_pin_ack', { seqnum: str(d.seqnum), newpin });
	});

	on('cc_req_studinfo', (d) => {
		const user = requester(socket, d);
		const sid = str(d.sid), gid = str(d.gid);
		if (!user || !userSchools(user).includes(sid)) return log('   refused');
		const students = [...S.students.values()].filter(s => s.sid === sid && s.groups.includes(gid))
			.map(s => ({ studid: s.studid, fname: s.fname, lname: s.lname, uid1: s.parents[0] || '', uid2: s.parents[1] || '' }));
		emit(socket, 'cc_resp_studinfo', { seqnum: str(d.seqnum), gid, sid, students: JSON.stringify(students) });
	});

	on('cc_req_userinfo', (d) => {
		const user = requester(socket, d);
		const sid = str(d.sid), gid = str(d.gid);
		if (!user || !userSchools(user).includes(sid)) return log('   refused');
		const g = S.groups.get(gid);
		const users = !g || g.sid !== sid ? [] : [...g.members].map(uid => S.users.get(uid))
			.filter(u => u && u.uid !== user.uid && (gid.includes('MNT') || u.utype === 2))
			.map(u => ({ uid: u.uid, fname: u.fname, lname: u.lname }));
		emit(socket, 'cc_resp_userinfo', { seqnum: str(d.seqnum), gid, sid, users: JSON.stringify(users) });
	});

	on('cc_get_ads', (d) => {
		const user = requester(socket, d);
		const sid = str(d.sid);
		if (!user || !S.schools.has(sid)) return log('   refused');
		const mode = int(d.mode, 1), after = int(d.adid, 0), now = Date.now();
		const ads = !userSchools(user).includes(sid) ? [] : [...S.ads.values()]
			.filter(a => a.sid === sid && a.pri === mode && a.adid > after && a.exptime > now
				&& (a.maxcnt === 0 || a.curcnt < a.maxcnt))
			.sort((a, b) => a.adid - b.adid)
			.map(a => ({ adid: a.adid, adtitle: a.adtitle, adtext: a.adtext, adimg: a.adimg, adfile: a.adfile,
				adlink: a.adlink, maxcnt: a.maxcnt, curcnt: a.curcnt, type: a.type, pri: a.pri, exptime: a.exptime, flags: a.flags }));
		emit(socket, 'cc_resp_adinfo', { seqnum: str(d.seqnum), sid, mode, ads: JSON.stringify(ads) });
	});

	on('cc_update_adstats', (d) => {
		const user = requester(socket, d);
		if (!user) return log('   refused');
		let list = d.ads;
		if (typeof list === 'string') {
			try { list = JSON.parse(list); } catch (e) { list = []; }
		}
		const out = [];
		for (const e of Array.isArray(list) ? list : []) {
			const ad = S.ads.get(int(e.ad_id, -1));
			if (!ad) continue;
			ad.views[user.uid] = Math.max(0, int(e.current_count, 0));
			ad.curcnt = Object.values(ad.views).reduce((x, y) => x + y, 0);
			out.push({ ad_id: ad.adid, curcnt: ad.curcnt, maxcnt: ad.maxcnt });
		}
		emit(socket, 'cc_resp_adstats', { seqnum: str(d.seqnum), mode: int(d.mode, 1), numads: out.length, ads: JSON.stringify(out) });
	});

	for (const ack of ['cc_update_ack', 'cc_schoolgrpinfo_ack', 'cc_schoolgrpinfoupdate_ack', 'cc_disable_user_ack']) {
		on(ack, () => {});   // recorded in the log by on()
	}

	socket.on('disconnect', (reason) => {
		log('disconnect', socket.cc.uid || socket.id, reason);
		note('conn', 'disconnect', socket.cc.uid, { id: socket.id, reason });
		if (socket.cc.uid && S.online.has(socket.cc.uid)) {
			S.online.get(socket.cc.uid).delete(socket);
			if (S.online.get(socket.cc.uid).size === 0) S.online.delete(socket.cc.uid);
		}
	});

	// The server starts the handshake.
	emit(socket, 'cc_req_regn_status', { seqnum: socket.cc.regnSeq });
}

/* ---------- HTTP ---------- */

const TYPES = { png: 'image/png', jpg: 'image/jpeg', jpeg: 'image/jpeg', gif: 'image/gif', txt: 'text/plain; charset=utf-8',
	pdf: 'application/pdf', json: 'application/json', doc: 'application/msword', html: 'text/html; charset=utf-8' };

function send(res, code, body, type) {
	const buf = Buffer.isBuffer(body) ? body : Buffer.from(typeof body === 'string' ? body : JSON.stringify(body));
	res.writeHead(code, { 'Content-Type': type || (typeof body === 'string' ? 'text/plain; charset=utf-8' : 'application/json'),
		'Content-Length': buf.length });
	res.end(res.req.method === 'HEAD' ? undefined : buf);
}

function readBody(req) {
	return new Promise((resolve, reject) => {
		const chunks = [];
		let size = 0;
		req.on('data', (c) => {
			size += c.length;
			if (size > MAX_BODY) {
				reject(new Error('too large'));
				req.destroy();
			} else chunks.push(c);
		});
		req.on('end', () => resolve(Buffer.concat(chunks)));
		req.on('error', reject);
	});
}

function decodePath(p) {
	try {
		return decodeURIComponent(p);
	} catch (e) {
		return p;
	}
}

// The stored key for a request path, or null if it leaves the store.
function storeKey(p) {
	const n = path.posix.normalize('/' + p.replace(/\\/g, '/')).replace(/^\/+/, '');
	return n.split('/').includes('..') ? null : n;
}

function parseMultipart(buf, contentType) {
	const m = /boundary=(?:"([^"]+)"|([^;\s]+))/i.exec(contentType || '');
	if (!m) return null;
	const boundary = Buffer.from('--' + (m[1] || m[2]));
	const fields = {}, files = [];
	let pos = buf.indexOf(boundary);
	while (pos !== -1) {
		let start = pos + boundary.length;
		if (buf[start] === 45 && buf[start + 1] === 45) break;          // "--": the end
		if (buf[start] === 13 && buf[start + 1] === 10) start += 2;
		const headEnd = buf.indexOf('\r\n\r\n', start);
		if (headEnd === -1) break;
		const head = buf.slice(start, headEnd).toString('utf8');
		const next = buf.indexOf(boundary, headEnd + 4);
		if (next === -1) break;
		let end = next;
		if (buf[end - 2] === 13 && buf[end - 1] === 10) end -= 2;
		const data = buf.slice(headEnd + 4, end);
		const name = (/;\s*name="([^"]*)"/i.exec(head) || [])[1] || '';
		const filename = (/;\s*filename="([^"]*)"/i.exec(head) || [])[1];
		if (filename !== undefined) files.push({ name, filename, data });
		else fields[name] = data.toString('utf8');
		pos = next;
	}
	return { fields, files };
}

async function onUpload(req, res, type) {
	const body = await readBody(req);
	const form = parseMultipart(body, req.headers['content-type']);
	if (!form) return send(res, 400, { result: 'error', reason: 'multipart/form-data expected' });
	const sid = str(form.fields.sid).trim();
	const file = form.files.find(f => f.name === 'upload_picture' || f.name === 'upload_file') || form.files[0];
	if (form.fields.type && form.fields.type !== type) log('   form type', form.fields.type, 'differs from the path type', type);
	if (!S.schools.has(sid)) return send(res, 400, { result: 'error', reason: 'unknown sid' });
	const name = file ? path.posix.basename(file.filename.replace(/\\/g, '/')) : '';
	if (!name || name === '.' || name === '..') return send(res, 400, { result: 'error', reason: 'no file' });
	const key = sid + '/' + type + '/' + name;
	S.files.set(key, { data: file.data, seeded: false, time: Date.now() });
	note('http', 'upload', null, { key, size: file.data.length });
	log('   stored', key, file.data.length, 'bytes');
	send(res, 200, { result: 'ok', path: key, size: file.data.length });
}

function stateDump() {
	const plain = (m, f) => [...m.values()].map(f || (x => x));
	return {
		started: S.started, url: baseUrl(),
		schools: plain(S.schools, s => schoolWire(s)),
		users: plain(S.users, u => Object.assign({}, u, { sids: userSchools(u), students: [...u.students],
			online: socketsOf(u.uid).size, pending: [...(S.pending.get(u.uid) || new Map()).keys()],
			queuedPushes: (S.pushes.get(u.uid) || []).length })),
		groups: plain(S.groups, g => Object.assign({}, g, { members: [...g.members] })),
		students: plain(S.students),
		ads: plain(S.ads),
		messages: plain(S.messages),
		files: [...S.files.entries()].map(([k, v]) => ({ path: k, size: v.data.length, seeded: v.seeded })),
		log: S.log
	};
}

function adminPush(body) {
	let d;
	try {
		d = JSON.parse(body.toString('utf8') || '{}');
	} catch (e) {
		return [400, { result: 'error', reason: 'bad JSON' }];
	}
	const event = str(d.event);
	const known = ['update', 'group_info', 'group_info_update', 'disable_user', 'enable_user', 'inv_phone'];
	if (!known.includes(event) && !event.startsWith('cc_')) return [400, { result: 'error', reason: 'unknown event' }];
	let to = d.to;
	if (to === '*') to = [...S.online.keys()];
	if (!Array.isArray(to)) to = [to];
	const results = [];
	for (const uid of to.map(str)) {
		const user = S.users.get(uid);
		if (!user) {
			results.push({ uid, error: 'unknown user' });
			continue;
		}
		if (event === 'disable_user') user.disabled = true;
		if (event === 'enable_user') {
			user.disabled = false;
			results.push(push(uid, 'update', {}));
			continue;
		}
		results.push(push(uid, event, d.payload || {}));
	}
	return [200, { result: 'ok', event, results }];
}

async function onRequest(req, res) {
	const rawPath = req.url.split('?')[0];
	let p = decodePath(rawPath);
	try {
		if (req.method === 'POST') {
			const up = /^\/+api\/+(thumbs|full|doc)\/*$/.exec(p);
			if (up) return await onUpload(req, res, up[1]);
			if (p === '/admin/push') {
				const [code, out] = adminPush(await readBody(req));
				return send(res, code, out);
			}
			return send(res, 404, 'not found');
		}
		if (req.method !== 'GET' && req.method !== 'HEAD') return send(res, 405, 'method not allowed');
		if (p === '/admin/state') return send(res, 200, stateDump());
		if (p === '/' || p === '') return send(res, 200, 'school server stand-in\n');
		let key = storeKey(p);
		if (key !== null && !S.files.has(key) && key.includes('%')) key = storeKey(decodePath(key));
		const f = key !== null && S.files.get(key);
		if (!f) {
			log('   GET', rawPath, '-> 404');
			return send(res, 404, 'file not found');
		}
		log('   GET', key, f.data.length, 'bytes');
		send(res, 200, f.data, TYPES[path.extname(key).slice(1).toLowerCase()] || 'application/octet-stream');
	} catch (e) {
		console.error('http error', e);
		if (!res.headersSent) send(res, 500, 'server error');
	}
}

/* ---------- start ---------- */

const server = http.createServer((req, res) => {
	log('http', req.method, req.url);
	onRequest(req, res);
});
const io = require('socket.io')(server, { serveClient: false, cookie: false });
io.on('connection', onConnection);

load();
server.listen(PORT, HOST, () => {
	const port = server.address().port;
	if (!publicUrl) publicUrl = 'http://' + HOST + ':' + port;
	console.log('listening ' + port);
});
