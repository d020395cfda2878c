package com.zentalin.glue.biz.control;

import com.zentalin.glue.biz.activity.PosActivity;
import com.zentalin.glue.context.PosContext;
import com.zentalin.glue.dao.vo.PosRow;
import com.zentalin.glue.dao.vo.PosRowSetImpl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the framework's business controller. A service of glue.properties ("service.NAME") is a list of
 * steps split by ';', run in order: "NAME = SELECT ..." keeps its rows in the context under NAME, an activity's
 * class name runs that activity, and any other step is an SQL update. ":name" is bound from the context.
 */
public class PosBizController implements PosBizControlIF {
	private static final Pattern NAMED = Pattern.compile("(\\w+)\\s*=\\s*(.+)", Pattern.DOTALL);
	private static final Pattern PARAM = Pattern.compile(":(\\w+)");

	public void doAction(PosContext ctx) throws Exception {
		String service = PosContext.getGlueProperty("service." + ctx.get("ServiceName"));
		if (service == null)
			throw new IllegalArgumentException("Unknown service : " + ctx.get("ServiceName"));
		try (Connection con = DriverManager.getConnection(PosContext.getGlueProperty("jdbc.url"),
				PosContext.getGlueProperty("jdbc.user"), PosContext.getGlueProperty("jdbc.password"))) {
			for (String step : service.split(";")) {
				step = step.trim();
				Matcher named = NAMED.matcher(step);
				if (named.matches())
					ctx.put(named.group(1), query(con, named.group(2), ctx));
				else if (step.indexOf(' ') < 0)
					((PosActivity) Class.forName(step).getDeclaredConstructor().newInstance()).runActivity(ctx);
				else
					prepare(con, step, ctx).executeUpdate();
			}
		}
	}

	private PosRowSetImpl query(Connection con, String sql, PosContext ctx) throws SQLException {
		PosRowSetImpl rows = new PosRowSetImpl();
		try (ResultSet rs = prepare(con, sql, ctx).executeQuery()) {
			ResultSetMetaData meta = rs.getMetaData();
			while (rs.next()) {
				PosRow row = new PosRow();
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.setAttribute(meta.getColumnLabel(i).toUpperCase(), rs.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	private PreparedStatement prepare(Connection con, String sql, PosContext ctx) throws SQLException {
		List<Object> values = new ArrayList<>();
		Matcher param = PARAM.matcher(sql);
		while (param.find()) {
			Object value = ctx.get(param.group(1));
			values.add(value instanceof String[] ? ((String[]) value)[0] : value);
		}
		PreparedStatement ps = con.prepareStatement(param.replaceAll("?"));
		for (int i = 0; i < values.size(); i++)
			ps.setObject(i + 1, values.get(i));
		return ps;
	}
}
