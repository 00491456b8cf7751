#!/usr/bin/env python3
"""Stand-in for the app's backend: `python3 stubs/server.py [port]` (8080 by default).
It prints the codes it issues, in place of the SMS gateway."""
import json, random, secrets, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, HTTPServer
from urllib.parse import parse_qs

# 3x5 blocky digits, row by row, drawn black on white into a greyscale PNG
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111', '101101111001001',
          '111100111001111', '111100111101111', '111001001001001', '111101111101111', '111101111001111']
SCALE = 6
images, sms, passwords, vids = {}, {}, {}, {}


def png(code):
    width, height = (len(code) * 4 + 1) * SCALE, 7 * SCALE
    rows = b''
    for y in range(height):
        gy = y // SCALE - 1
        rows += b'\0'  # filter type: none
        for x in range(width):
            digit, column = divmod(x // SCALE - 1, 4)
            on = 0 <= gy < 5 and 0 <= digit < len(code) and column < 3 and DIGITS[int(code[digit])][gy * 3 + column] == '1'
            rows += b'\0' if on else b'\xff'
    chunk = lambda kind, data: struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 0, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(rows)) + chunk(b'IEND', b''))


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode()
        form = {key: values[0] for key, values in parse_qs(body).items()}
        path = self.path.split('?')[0]
        if path == '/index/imgcode':
            token, code = secrets.token_hex(8), '%04d' % random.randrange(10000)
            images[token] = code
            print('img', token, code, flush=True)
            return self.send(png(code), token)
        if path == '/index/sendsms':
            # The image code is used up by any try, right or wrong.
            if images.pop(self.headers.get('KXBTIMG', ''), None) != form.get('imgCode'):
                return self.reply('1', '图片验证码错误')
            mobile = form.get('mobile')
            sms[mobile] = '%06d' % random.randrange(1000000)
            print('sms', mobile, sms[mobile], flush=True)
            return self.reply('0', '发送成功')
        if path == '/index/resetPwd':
            mobile = form.get('mobile')
            if mobile not in sms or sms[mobile] != form.get('smsCode'):
                return self.reply('1', '短信验证码错误')
            del sms[mobile]
            passwords[mobile] = form.get('newPwd')
            vid = secrets.token_hex(8)
            vids[vid] = mobile
            return self.reply('0', '重置成功', {'vid': vid})
        if path == '/index/uploadLocation':
            if form.get('vid') not in vids:
                return self.reply('1', '未知用户')
            print('location', vids[form['vid']], form.get('lat'), form.get('lng'), flush=True)
            return self.reply('0', '上传成功')
        self.send_error(404)

    def reply(self, status, msg, data=None):
        answer = {'status': status, 'msg': msg, 'data': data}
        self.send(json.dumps(answer, ensure_ascii=False).encode())

    def send(self, body, token=None):
        self.send_response(200)
        self.send_header('Content-Type', 'image/png' if token else 'application/json; charset=utf-8')
        if token:
            self.send_header('KXBTIMG', token)
        self.end_headers()
        self.wfile.write(body)


HTTPServer(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8080), Handler).serve_forever()
