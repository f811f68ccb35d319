//! The C ABI that the UniFFI Kotlin bindings in uniffi/sellevio_mesh call through JNA.
//! Values inside a RustBuffer are big-endian: bytes are an i32 length and the bytes, a list an i32
//! count and its items, a MeshOut an i32 variant (1 Send, 2 Deliver) and its fields.

mod router;

use router::{Out, Router};
use std::panic::{catch_unwind, AssertUnwindSafe};
use std::sync::{Arc, Mutex};

#[repr(C)]
pub struct RustBuffer {
    capacity: u64,
    len: u64,
    data: *mut u8,
}

impl RustBuffer {
    fn from_vec(v: Vec<u8>) -> RustBuffer {
        let mut v = std::mem::ManuallyDrop::new(v);
        RustBuffer { capacity: v.capacity() as u64, len: v.len() as u64, data: v.as_mut_ptr() }
    }

    fn empty() -> RustBuffer {
        RustBuffer { capacity: 0, len: 0, data: std::ptr::null_mut() }
    }

    /// Takes the buffer back; it must have come from from_vec (here or through alloc).
    unsafe fn into_vec(self) -> Vec<u8> {
        if self.data.is_null() {
            Vec::new()
        } else {
            Vec::from_raw_parts(self.data, self.len as usize, self.capacity as usize)
        }
    }
}

#[repr(C)]
pub struct ForeignBytes {
    len: i32,
    data: *const u8,
}

#[repr(C)]
pub struct RustCallStatus {
    code: i8,
    error_buf: RustBuffer,
}

type Handle = Mutex<Router>;

/// Runs f without unwinding across the FFI: an error or a panic becomes status code 2 with its
/// message as bare UTF-8, and the caller gets `default`.
fn call<T>(status: &mut RustCallStatus, default: T, f: impl FnOnce() -> Result<T, String>) -> T {
    let msg = match catch_unwind(AssertUnwindSafe(f)) {
        Ok(Ok(v)) => return v,
        Ok(Err(msg)) => msg,
        Err(_) => "panic in sellevio_mesh".to_string(),
    };
    status.code = 2;
    status.error_buf = RustBuffer::from_vec(msg.into_bytes());
    default
}

/// Runs f on the router behind ptr, taking over the reference that the caller cloned for the call.
unsafe fn with<T>(ptr: *const Handle, f: impl FnOnce(&mut Router) -> Result<T, String>) -> Result<T, String> {
    let handle = Arc::from_raw(ptr);
    let mut router = handle.lock().map_err(|_| "router poisoned by an earlier panic".to_string())?;
    f(&mut router)
}

unsafe fn read_bytes(buf: RustBuffer) -> Result<Vec<u8>, String> {
    let v = buf.into_vec();
    let n = v.get(..4).map(|b| i32::from_be_bytes(b.try_into().unwrap()) as usize);
    n.and_then(|n| v.get(4..4 + n)).map(<[u8]>::to_vec).ok_or_else(|| "short bytes buffer".to_string())
}

fn put_bytes(w: &mut Vec<u8>, b: &[u8]) {
    w.extend_from_slice(&(b.len() as i32).to_be_bytes());
    w.extend_from_slice(b);
}

fn bytes_out(b: &[u8]) -> RustBuffer {
    let mut w = Vec::with_capacity(4 + b.len());
    put_bytes(&mut w, b);
    RustBuffer::from_vec(w)
}

fn frames_out(frames: Vec<Vec<u8>>) -> RustBuffer {
    let mut w = (frames.len() as i32).to_be_bytes().to_vec();
    frames.iter().for_each(|f| put_bytes(&mut w, f));
    RustBuffer::from_vec(w)
}

fn outs_out(outs: Vec<Out>) -> RustBuffer {
    let mut w = (outs.len() as i32).to_be_bytes().to_vec();
    for o in outs {
        match o {
            Out::Send(bytes) => {
                w.extend_from_slice(&1i32.to_be_bytes());
                put_bytes(&mut w, &bytes);
            }
            Out::Deliver { from, msg_type, payload } => {
                w.extend_from_slice(&2i32.to_be_bytes());
                put_bytes(&mut w, &from);
                w.push(msg_type);
                put_bytes(&mut w, &payload);
            }
        }
    }
    RustBuffer::from_vec(w)
}

fn new_handle(router: Router) -> *const Handle {
    Arc::into_raw(Arc::new(Mutex::new(router)))
}

#[no_mangle]
pub extern "C" fn ffi_sellevio_mesh_uniffi_contract_version() -> u32 {
    26
}

macro_rules! checksums {
    ($($name:ident = $value:expr;)*) => {
        $(#[no_mangle] pub extern "C" fn $name() -> u16 { $value })*
    };
}

checksums! {
    uniffi_sellevio_mesh_checksum_method_meshhandle_announce = 41134;
    uniffi_sellevio_mesh_checksum_method_meshhandle_broadcast = 61731;
    uniffi_sellevio_mesh_checksum_method_meshhandle_export_secret = 44035;
    uniffi_sellevio_mesh_checksum_method_meshhandle_handle = 47047;
    uniffi_sellevio_mesh_checksum_method_meshhandle_my_id = 56335;
    uniffi_sellevio_mesh_checksum_method_meshhandle_on_connect = 17009;
    uniffi_sellevio_mesh_checksum_method_meshhandle_on_disconnect = 45445;
    uniffi_sellevio_mesh_checksum_method_meshhandle_send_direct = 27147;
    uniffi_sellevio_mesh_checksum_constructor_meshhandle_from_secret = 43012;
    uniffi_sellevio_mesh_checksum_constructor_meshhandle_generate = 61080;
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_clone_meshhandle(ptr: *const Handle, _status: &mut RustCallStatus) -> *const Handle {
    Arc::increment_strong_count(ptr);
    ptr
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_free_meshhandle(ptr: *const Handle, _status: &mut RustCallStatus) {
    drop(Arc::from_raw(ptr));
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_constructor_meshhandle_from_secret(secret: RustBuffer, status: &mut RustCallStatus) -> *const Handle {
    call(status, std::ptr::null(), || Router::from_secret(&read_bytes(secret)?).map(new_handle))
}

#[no_mangle]
pub extern "C" fn uniffi_sellevio_mesh_fn_constructor_meshhandle_generate(status: &mut RustCallStatus) -> *const Handle {
    call(status, std::ptr::null(), || Router::generate().map(new_handle))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_method_meshhandle_announce(ptr: *const Handle, now_secs: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || with(ptr, |r| r.announce(now_secs)).map(|f| bytes_out(&f)))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_method_meshhandle_broadcast(ptr: *const Handle, msg_type: u8, payload: RustBuffer, now_secs: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || with(ptr, |r| r.broadcast(msg_type, &read_bytes(payload)?, now_secs)).map(frames_out))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_method_meshhandle_export_secret(ptr: *const Handle, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || with(ptr, |r| Ok(bytes_out(&r.export_secret()))))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_method_meshhandle_handle(ptr: *const Handle, bytes: RustBuffer, now_secs: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || with(ptr, |r| r.handle(&read_bytes(bytes)?, now_secs)).map(outs_out))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_method_meshhandle_my_id(ptr: *const Handle, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || with(ptr, |r| Ok(bytes_out(&r.my_id()))))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_method_meshhandle_on_connect(ptr: *const Handle, peer: RustBuffer, now_secs: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || with(ptr, |r| r.on_connect(&read_bytes(peer)?, now_secs)).map(frames_out))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_method_meshhandle_on_disconnect(ptr: *const Handle, peer: RustBuffer, status: &mut RustCallStatus) {
    call(status, (), || with(ptr, |r| Ok(r.on_disconnect(&read_bytes(peer)?))))
}

#[no_mangle]
pub unsafe extern "C" fn uniffi_sellevio_mesh_fn_method_meshhandle_send_direct(ptr: *const Handle, to: RustBuffer, msg_type: u8, payload: RustBuffer, now_secs: u64, status: &mut RustCallStatus) -> RustBuffer {
    call(status, RustBuffer::empty(), || {
        with(ptr, |r| r.send_direct(&read_bytes(to)?, msg_type, &read_bytes(payload)?, now_secs)).map(frames_out)
    })
}

#[no_mangle]
pub extern "C" fn ffi_sellevio_mesh_rustbuffer_alloc(size: u64, _status: &mut RustCallStatus) -> RustBuffer {
    RustBuffer::from_vec(vec![0; size as usize])
}

#[no_mangle]
pub unsafe extern "C" fn ffi_sellevio_mesh_rustbuffer_from_bytes(bytes: ForeignBytes, _status: &mut RustCallStatus) -> RustBuffer {
    if bytes.data.is_null() {
        return RustBuffer::empty();
    }
    RustBuffer::from_vec(std::slice::from_raw_parts(bytes.data, bytes.len as usize).to_vec())
}

#[no_mangle]
pub unsafe extern "C" fn ffi_sellevio_mesh_rustbuffer_free(buf: RustBuffer, _status: &mut RustCallStatus) {
    drop(buf.into_vec());
}

#[no_mangle]
pub unsafe extern "C" fn ffi_sellevio_mesh_rustbuffer_reserve(buf: RustBuffer, additional: u64, _status: &mut RustCallStatus) -> RustBuffer {
    let mut v = buf.into_vec();
    v.reserve(additional as usize);
    RustBuffer::from_vec(v)
}
