//! The mesh router: identity, frames, fragmenting and reassembly, relay, seen-memory and routes.

use sha2::{Digest, Sha256};
use std::collections::HashMap;
use std::io::Read;

pub const FRAME_MAX: usize = 180;
pub const HEADER: usize = 33;
pub const CHUNK: usize = FRAME_MAX - HEADER;
const VERSION: u8 = 1;
const TTL: u8 = 7;
const MEMORY_SECS: u64 = 600;
const FUTURE_SECS: u64 = 60;
const EVERYONE: [u8; 8] = [0; 8];
pub const ANNOUNCE: u8 = 0;

pub enum Out {
    Send(Vec<u8>),
    Deliver { from: Vec<u8>, msg_type: u8, payload: Vec<u8> },
}

struct Frame<'a> {
    msg_type: u8,
    ttl: u8,
    msg_id: [u8; 8],
    src: [u8; 8],
    dst: [u8; 8],
    ts: u32,
    index: u8,
    count: u8,
    payload: &'a [u8],
}

impl<'a> Frame<'a> {
    fn decode(b: &'a [u8]) -> Option<Frame<'a>> {
        if b.len() < HEADER || b[0] != VERSION {
            return None;
        }
        let id = |at: usize| -> [u8; 8] { b[at..at + 8].try_into().unwrap() };
        let f = Frame {
            msg_type: b[1],
            ttl: b[2],
            msg_id: id(3),
            src: id(11),
            dst: id(19),
            ts: u32::from_be_bytes(b[27..31].try_into().unwrap()),
            index: b[31],
            count: b[32],
            payload: &b[HEADER..],
        };
        if f.count == 0 || f.index >= f.count {
            return None;
        }
        Some(f)
    }

    fn encode(&self) -> Vec<u8> {
        let mut b = Vec::with_capacity(HEADER + self.payload.len());
        b.extend_from_slice(&[VERSION, self.msg_type, self.ttl]);
        b.extend_from_slice(&self.msg_id);
        b.extend_from_slice(&self.src);
        b.extend_from_slice(&self.dst);
        b.extend_from_slice(&self.ts.to_be_bytes());
        b.extend_from_slice(&[self.index, self.count]);
        b.extend_from_slice(self.payload);
        b
    }
}

/// Fragments of one message: when the first came, and the payloads by index.
struct Partial {
    since: u64,
    parts: Vec<Option<Vec<u8>>>,
}

pub struct Router {
    secret: [u8; 32],
    id: [u8; 8],
    seen: HashMap<([u8; 8], [u8; 8], u8), u64>,
    partial: HashMap<([u8; 8], [u8; 8]), Partial>,
    hops: HashMap<Vec<u8>, u8>,
}

fn random<const N: usize>() -> Result<[u8; N], String> {
    let mut b = [0u8; N];
    std::fs::File::open("/dev/urandom")
        .and_then(|mut f| f.read_exact(&mut b))
        .map_err(|e| format!("no random source: {e}"))?;
    Ok(b)
}

impl Router {
    pub fn generate() -> Result<Router, String> {
        Ok(Router::with_secret(random()?))
    }

    pub fn from_secret(secret: &[u8]) -> Result<Router, String> {
        let secret: [u8; 32] = secret
            .try_into()
            .map_err(|_| format!("secret must be 32 bytes, got {}", secret.len()))?;
        Ok(Router::with_secret(secret))
    }

    fn with_secret(secret: [u8; 32]) -> Router {
        let id = Sha256::digest(secret)[..8].try_into().unwrap();
        Router { secret, id, seen: HashMap::new(), partial: HashMap::new(), hops: HashMap::new() }
    }

    pub fn export_secret(&self) -> Vec<u8> {
        self.secret.to_vec()
    }

    pub fn my_id(&self) -> Vec<u8> {
        self.id.to_vec()
    }

    pub fn announce(&mut self, now: u64) -> Result<Vec<u8>, String> {
        Ok(self.send(ANNOUNCE, EVERYONE, TTL, &[], now)?.remove(0))
    }

    pub fn broadcast(&mut self, msg_type: u8, payload: &[u8], now: u64) -> Result<Vec<Vec<u8>>, String> {
        self.send(msg_type, EVERYONE, TTL, payload, now)
    }

    pub fn send_direct(&mut self, to: &[u8], msg_type: u8, payload: &[u8], now: u64) -> Result<Vec<Vec<u8>>, String> {
        let dst: [u8; 8] = to
            .try_into()
            .map_err(|_| format!("peer id must be 8 bytes, got {}", to.len()))?;
        let ttl = self.hops.get(to).copied().unwrap_or(TTL);
        self.send(msg_type, dst, ttl, payload, now)
    }

    fn send(&mut self, msg_type: u8, dst: [u8; 8], ttl: u8, payload: &[u8], now: u64) -> Result<Vec<Vec<u8>>, String> {
        let chunks: Vec<&[u8]> = if payload.is_empty() { vec![payload] } else { payload.chunks(CHUNK).collect() };
        let count = u8::try_from(chunks.len())
            .map_err(|_| format!("payload of {} bytes needs more than 255 frames", payload.len()))?;
        let msg_id = random()?;
        let frames = chunks.iter().enumerate().map(|(i, chunk)| {
            self.seen.insert((self.id, msg_id, i as u8), now);
            Frame { msg_type, ttl, msg_id, src: self.id, dst, ts: now as u32, index: i as u8, count, payload: chunk }
                .encode()
        });
        Ok(frames.collect())
    }

    pub fn handle(&mut self, bytes: &[u8], now: u64) -> Result<Vec<Out>, String> {
        let f = Frame::decode(bytes).ok_or("undecodable frame")?;
        let ts = f.ts as u64;
        if ts < now.saturating_sub(MEMORY_SECS) || ts > now.saturating_add(FUTURE_SECS) {
            return Err(format!("stale frame: ts {ts}, now {now}"));
        }
        self.seen.retain(|_, t| *t + MEMORY_SECS >= now);
        self.partial.retain(|_, p| p.since + MEMORY_SECS >= now);
        if f.src == self.id || self.seen.insert((f.src, f.msg_id, f.index), now).is_some() {
            return Ok(Vec::new());
        }

        let mut outs = Vec::new();
        if f.ttl > 1 && f.dst != self.id {
            outs.push(Out::Send(Frame { ttl: f.ttl - 1, ..f }.encode()));
        }
        if f.msg_type == ANNOUNCE {
            self.hops.insert(f.src.to_vec(), (TTL + 1).saturating_sub(f.ttl));
        }
        if f.dst == EVERYONE || f.dst == self.id {
            let whole = if f.count == 1 { Some(f.payload.to_vec()) } else { self.reassemble(&f, now) };
            if let Some(payload) = whole {
                outs.push(Out::Deliver { from: f.src.to_vec(), msg_type: f.msg_type, payload });
            }
        }
        Ok(outs)
    }

    /// Keeps a fragment; once all of its message have come, returns their payloads joined.
    fn reassemble(&mut self, f: &Frame, now: u64) -> Option<Vec<u8>> {
        let key = (f.src, f.msg_id);
        let p = self.partial.entry(key).or_insert_with(|| Partial {
            since: now,
            parts: vec![None; f.count as usize],
        });
        if p.parts.len() != f.count as usize {
            return None;
        }
        p.parts[f.index as usize] = Some(f.payload.to_vec());
        if p.parts.iter().any(Option::is_none) {
            return None;
        }
        let p = self.partial.remove(&key)?;
        Some(p.parts.into_iter().flatten().flatten().collect())
    }

    pub fn on_connect(&mut self, peer: &[u8], now: u64) -> Result<Vec<Vec<u8>>, String> {
        self.hops.insert(peer.to_vec(), 1);
        Ok(vec![self.announce(now)?])
    }

    pub fn on_disconnect(&mut self, peer: &[u8]) {
        self.hops.remove(peer);
    }
}
