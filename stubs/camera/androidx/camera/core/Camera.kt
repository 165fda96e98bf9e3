// Stand-in for CameraX's Camera (androidx.camera:camera-core, not served), written from the QR
// scanner's calls: QrScanService only holds a reference, so the type alone is needed.
package androidx.camera.core

interface Camera
