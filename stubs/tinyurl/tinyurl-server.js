// Stand-in for the TinyURL service (it can't be had here): a small link shortener on
// 127.0.0.1. GET /api-create.php?url=U answers, as plain text, http://127.0.0.1:PORT/CODE (one
// code per distinct U, the same code again for the same U); GET /CODE redirects to U; a
// request without url answers 400. Links live in memory for the life of the process.
// Usage: node tinyurl-server.js [PORT]   (default 8099)
'use strict';
const http = require('http');

const port = Number(process.argv[2] || 8099);
const codeByUrl = new Map();
const urlByCode = new Map();

function codeFor(url) {
  let code = codeByUrl.get(url);
  if (!code) {
    code = (codeByUrl.size + 1).toString(36);
    codeByUrl.set(url, code);
    urlByCode.set(code, url);
  }
  return code;
}

http.createServer((req, res) => {
  const request = new URL(req.url, `http://127.0.0.1:${port}`);
  if (req.method === 'GET' && request.pathname === '/api-create.php') {
    const url = request.searchParams.get('url');
    if (!url) {
      res.writeHead(400, { 'Content-Type': 'text/plain' });
      res.end('Error');
      return;
    }
    res.writeHead(200, { 'Content-Type': 'text/plain' });
    res.end(`http://127.0.0.1:${port}/${codeFor(url)}`);
    return;
  }
  const url = req.method === 'GET' && urlByCode.get(request.pathname.slice(1));
  if (url) {
    res.writeHead(301, { Location: url });
    res.end();
  } else {
    res.writeHead(404, { 'Content-Type': 'text/plain' });
    res.end('Not found');
  }
}).listen(port, '127.0.0.1');
