package com.pelvaro.client.module.vd.cdm;

public class CDMPermissionHelper {
}
