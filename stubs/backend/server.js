// Stand-in for the VPN backend, on localhost: the REST API (settings, countries) and the gateway
// socket.io namespace on PORT (default 3456), and on PORT + 1 the connection manager, which
// relays each connection's bytes to its real destination over TCP. Start: node server.js.
// The connection manager has a port of its own because the client shares one engine.io
// connection, and so one query, among the namespaces of a host.
const http = require('http');
const net = require('net');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT || 3456);
const BASE = `http://127.0.0.1:${PORT}`;
const CLIENT_ID = process.env.CLIENT_ID || 'demo-app-key';
const SETTINGS = {
  hash: 'stub-hash',
  tun: `${BASE}/gateway`,
  conn: `http://127.0.0.1:${PORT + 1}`,
  password: 'stub-password',
  username: 'stub-user',
};
const COUNTRIES = [
  { servers: 12, country: 'de' },
  { servers: 7, country: 'us' },
  { servers: 3, country: 'fr' },
];

function send(res, status, body) {
  res.writeHead(status, { 'content-type': 'application/json' });
  res.end(JSON.stringify(body));
}

const server = http.createServer((req, res) => {
  const match = /^\/api\/v1\/([^/]+)\/vpn-client\/(settings|countries)$/.exec(req.url);
  if (req.method !== 'GET' || !match) return send(res, 404, { error: 'not found' });
  if (decodeURIComponent(match[1]) !== CLIENT_ID) return send(res, 404, { error: 'unknown client' });
  if (req.headers['x-sdk-product'] !== 'vpn-client-sdk' || !req.headers['x-sdk-version']) {
    return send(res, 400, { error: 'missing SDK headers' });
  }
  send(res, 200, match[2] === 'settings' ? SETTINGS : COUNTRIES);
});

const io = new Server(server);

function authorized(query) {
  return query.auth === SETTINGS.hash && query.pass === SETTINGS.password && query.user === SETTINGS.username;
}

let nextAddress = 2;
io.of('/gateway').on('connection', (socket) => {
  if (!authorized(socket.handshake.query)) return socket.disconnect(true);
  socket.emit('connection_address', `10.8.0.${nextAddress++}`);
  socket.emit('contract', 'stub-contract');
  socket.emit('user_id', `user-${socket.id}`);
  socket.emit('tunnel_ready_for_send_data');
  socket.on('tunneling_request', (country) => {
    const served = COUNTRIES.some((c) => c.country.toUpperCase() === country && c.servers > 0);
    socket.emit('tunneling_ready', served);
  });
});

const relayServer = http.createServer();
new Server(relayServer).on('connection', (socket) => {
  const { host, port, connectionID } = socket.handshake.query;
  if (!authorized(socket.handshake.query) || !connectionID || !host || !port) {
    return socket.disconnect(true);
  }
  const emit = (event, extra) => socket.emit('tcp_data', { event, connectionID, ...extra });
  const tcp = net.connect(Number(port), host, () => {
    emit('connect');
    emit('ready');
  });
  tcp.on('data', (chunk) => emit('data', { pakg: chunk }));
  tcp.on('error', () => tcp.destroy());
  tcp.on('close', () => {
    emit('close');
    socket.disconnect(true);
  });
  // The client's pause comes before each chunk it writes to the app and no drain follows, so
  // only data and close act here.
  socket.on('tcp_data', (data) => {
    if (data.event === 'data' && data.pakg) tcp.write(data.pakg);
    if (data.event === 'close') tcp.end();
  });
  socket.on('disconnect', () => tcp.destroy());
});

server.listen(PORT, '127.0.0.1', () => console.log(`stub backend on ${BASE}`));
relayServer.listen(PORT + 1, '127.0.0.1');
