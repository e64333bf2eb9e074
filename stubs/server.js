// Stand-in for the messenger server, which can't be had here. A socket.io server on 127.0.0.1 that
// accepts a client whose auth.token equals its TOKEN setting and refuses any other with the error
// "unauthorized"; it emits to its connected clients whatever event and JSON data a local HTTP
// request names, and records each call:decline it receives. Nothing is canned: the events and
// their data come from whoever drives it.
// Settings (environment): PORT (0 picks a free one), TOKEN. Prints "listening <port>" when ready.
// HTTP: POST /emit/<event> with a JSON body emits it and answers {clients}; GET /clients answers
// the auth of each connected client; GET /declines answers the call:decline data received.
const http = require('http');
const { Server } = require('socket.io');

const token = process.env.TOKEN || '';
const declines = [];

const server = http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    const reply = (code, data) => {
      res.writeHead(code, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(data));
    };
    try {
      if (req.method === 'POST' && req.url.startsWith('/emit/')) {
        io.emit(decodeURIComponent(req.url.slice('/emit/'.length)), JSON.parse(body || '{}'));
        return reply(200, { clients: io.engine.clientsCount });
      }
      if (req.url === '/clients') return reply(200, [...io.sockets.sockets.values()].map((s) => s.handshake.auth));
      if (req.url === '/declines') return reply(200, declines);
      reply(404, { error: 'not found' });
    } catch (e) {
      reply(400, { error: String(e.message) });
    }
  });
});

const io = new Server(server);
io.use((socket, next) => (socket.handshake.auth.token === token ? next() : next(new Error('unauthorized'))));
io.on('connection', (socket) => socket.on('call:decline', (data) => declines.push(data)));

server.listen(Number(process.env.PORT || 0), '127.0.0.1', () => console.log('listening ' + server.address().port));
