package com.altarel.IMP;

interface IMediaScannerService {
    void scanFiles();
    void scanMedia();
}
