package jp.welvebex.szm.utils;

import java.util.Iterator;

/**
 * 登録されたハンドラへリクエストを順に流す。request.abortが立った時点で打ち切る。
 */
public abstract class ListRequestHandler<R extends Request> implements RequestHandler<R>{

	protected class Entry{
		RequestHandler<R> handler;
		int phase;
		Entry(RequestHandler<R> h, int phase){
			handler = h;
			this.phase = phase;
		}
	}

	/**
	 * Returns false without dispatching when createRequest gives null. Otherwise it returns the
	 * request's done flag.
	 */
	public boolean dispatch(Object rawEvent){
		R req = createRequest(rawEvent);
		if(req == null)return false;
		handleRequest(req);
		return req.done;
	}

	/**
	 * abort is checked after each handler, so the handler that sets it still runs to the end. Only
	 * the later handlers are skipped.
	 */
	public void handleRequest(R request) {
		for(ListRequestHandler<R>.Entry e: handlers){
			e.handler.handleRequest(request);
			if(request.abort) return;
		}
	}

	protected abstract R createRequest(Object rawEvent);

	protected ListenersList<ListRequestHandler<R>.Entry> handlers = new ListenersList<Entry>();

	/**
	 * The new entry goes after the last entry whose phase is not greater than this one, so entries
	 * run in phase order. When every entry has a greater phase, it goes first.
	 */
	public void addHandler(final RequestHandler<R> handler, final int phase){
		ListenersList.Condition<ListRequestHandler<R>.Entry> c = new ListenersList.Condition<ListRequestHandler<R>.Entry>(){
			@Override
			public boolean check(ListRequestHandler<R>.Entry element) {
				if(element.phase <= phase)return true;
				return false;
			}
		};

		ListRequestHandler<R>.Entry e = new Entry(handler,phase);
		int result = handlers.insert(e, c, false);
		if(result == -1){
			handlers.insert(e, 0);
		}
	}

	/**
	 * phase is not compared. The first entry holding this exact handler instance is removed.
	 */
	public void removeHandler(RequestHandler<R> handler, int phase){
		Iterator<ListRequestHandler<R>.Entry> itr = handlers.iterator();
		while(itr.hasNext()){
			ListRequestHandler<R>.Entry e = itr.next();
			if(e.handler == handler){
				itr.remove();
				return;
			}
		}
	}
}
