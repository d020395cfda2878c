package com.zentalin.glue.web.control;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;

/** Stand-in for the framework's multipart request: the form fields of a multipart/form-data body. */
public class PosMultipartRequest {
	private final Map<String, String> params = new HashMap<>();

	public PosMultipartRequest(HttpServletRequest req) throws FileUploadException, UnsupportedEncodingException {
		this(req, -1);
	}

	/** maxSize: the most bytes the body may have, -1 for no limit. */
	public PosMultipartRequest(HttpServletRequest req, int maxSize)
			throws FileUploadException, UnsupportedEncodingException {
		ServletFileUpload upload = new ServletFileUpload(new DiskFileItemFactory());
		upload.setSizeMax(maxSize);
		for (FileItem item : upload.parseRequest(req)) {
			if (item.isFormField())
				params.putIfAbsent(item.getFieldName(), item.getString("UTF-8"));
		}
	}

	public String getParameter(String name) {
		return params.get(name);
	}
}
