package com.quameto.android.solitaires;

/**
 * Storage for smallest move operation of games. Each contains information about source deck,
 * transferred card, destination deck and, optionally, changed state of the transferred card.
 * All atomic moves are standalone and uniform (do not depend on any external data nor events).
 */
class SolitaireAtomicMove
{
	final int _sourceDeckIndex, _destDeckIndex, _sourceCardIndex, _destCardIndex;
	final boolean _facedSource, _facedDest;

	/**
	 * For an in-place flip, source and destination deck and card indexes are equal and only the
	 * faced flags differ.
	 */
	SolitaireAtomicMove(final int sourceDeckIndex, final int sourceCardIndex, final boolean facedSource,
						final int destDeckIndex, final int destCardIndex, final boolean facedDest)
	{
		_sourceDeckIndex = sourceDeckIndex;
		_destDeckIndex = destDeckIndex;
		_sourceCardIndex = sourceCardIndex;
		_destCardIndex = destCardIndex;
		_facedSource = facedSource;
		_facedDest = facedDest;
	}

	@Override
	public String toString()
	{
		return "{" +
			_sourceDeckIndex + '[' + _sourceCardIndex + "] " +
		   (_facedSource ? "\ud83c\udcc1" : "\ud83c\udca0") +
		   (_facedSource && !_facedDest ? "⟲" : (!_facedSource && _facedDest ? "⟳" : "→")) +
		   (_facedDest ? "\ud83c\udcc1 " : "\ud83c\udca0 ") +
		   _destDeckIndex + '[' + _destCardIndex + ']' +
		   '}';
	}
}
